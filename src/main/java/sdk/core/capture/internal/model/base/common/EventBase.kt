package sdk.core.capture.internal.model.base.common

import app.core.json.JsonParser
import app.core.json.JsonSerializable
import org.json.JSONObject

/**
 * Base of the recorded events: the time the event happened, written as "time".
 */
open class EventBase(var eventTime: Long = System.currentTimeMillis()) : JsonSerializable {

    constructor(eventBase: EventBase) : this(eventBase.eventTime)

    open fun setTimestamp(l: Long) {
        eventTime = l
    }

    fun storeTime(l: Long) = setTimestamp(l)

    fun addBaseFields(json: JSONObject) {
        json.put(TIME, eventTime)
    }

    fun fillJson(json: JSONObject) = addBaseFields(json)

    override fun toJson(): JSONObject = JSONObject().also { addBaseFields(it) }

    companion object : JsonParser<EventBase> {
        private const val TIME = "time"

        val CREATOR: JsonParser<EventBase> get() = this

        override fun fromJson(json: JSONObject) = EventBase(json.getLong(TIME))
    }
}
