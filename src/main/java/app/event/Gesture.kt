/*
 * Records a moving touch as an event: the activity name, the start and end pointer touches as
 * nested JSON objects, and the duration, plus the base fields; fromJson reverses toJson key by key
 * and throws JSONException if any key is missing.
 */
package app.event

import sdk.core.capture.internal.model.base.common.EventBase
import app.common.environment.EnvironmentInfo
import app.core.json.JsonParser
import org.json.JSONException
import org.json.JSONObject

/**
 * A touch that moved: where its first pointer went down and was lifted, in screen pixels, and how
 * long it lasted.
 */
class Gesture(
    val activityName: String,
    val start: PointerTouch,
    val end: PointerTouch,
    val duration: Long,
    eventBase: EventBase = EventBase()
) : EventBase(eventBase) {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("vc_class_name", activityName)
        put("start", start.toJson())
        put("end", end.toJson())
        // Written as a long and read back with getLong, so the unit is whatever the caller passed
        // and no conversion happens here.
        put("duration", duration)
        addBaseFields(this)
    }

    override fun toString(): String = EnvironmentInfo.toJsonString(toJson()) ?: "undefined"

    companion object : JsonParser<Gesture> {
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): Gesture = Gesture(
            json.getString("vc_class_name"),
            PointerTouch.fromJson(json.getJSONObject("start")),
            PointerTouch.fromJson(json.getJSONObject("end")),
            json.getLong("duration"),
            EventBase.fromJson(json)
        )
    }
}
