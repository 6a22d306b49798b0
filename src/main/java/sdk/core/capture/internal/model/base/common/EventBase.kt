package sdk.core.capture.internal.model.base.common

import app.core.json.JsonParser
import app.core.json.JsonSerializable
import org.json.JSONObject

/**
 * Base of the recorded events: the time the event happened, written as "time".
 */
open class EventBase(var eventTime: Long = System.currentTimeMillis()) : JsonSerializable {

    /**
     * Copies only the event time.
     */
    constructor(eventBase: EventBase) : this(eventBase.eventTime)

    open fun setTimestamp(timestamp: Long) {
        eventTime = timestamp
    }

    fun addBaseFields(json: JSONObject) {
        json.put(TIME, eventTime)
    }

    /**
     * Subclasses that build their own JSON call addBaseFields themselves, as InterceptedRequest
     * does.
     */
    override fun toJson(): JSONObject = JSONObject().also { addBaseFields(it) }

    companion object : JsonParser<EventBase> {
        private const val TIME = "time"

        /**
         * getLong throws JSONException when "time" is missing or not a number.
         */
        override fun fromJson(json: JSONObject) = EventBase(json.getLong(TIME))
    }
}
