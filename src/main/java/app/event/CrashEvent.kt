/*
 * Turns a crash's exception class, message, stack trace and thread name into an event JSON object
 * with the base fields, and parses such an object back, throwing JSONException when a required key
 * is absent.
 */
package app.event

import sdk.core.capture.internal.model.base.common.EventBase
import app.common.environment.EnvironmentInfo
import app.core.json.JsonParser
import org.json.JSONException
import org.json.JSONObject

/** An uncaught exception: its class, message, stack trace and the thread it was thrown on. */
class CrashEvent(
    val exceptionClass: String,
    val message: String?,
    val stackTrace: String,
    val threadName: String,
    eventBase: EventBase = EventBase()
) : EventBase(eventBase) {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("exception", exceptionClass)
        // With org.json, putting a null message removes the key, and fromJson's optString with a
        // null fallback then gives null back.
        put("message", message)
        put("stacktrace", stackTrace)
        put("thread", threadName)
        addBaseFields(this)
    }

    override fun toString(): String = EnvironmentInfo.toJsonString(toJson()) ?: "undefined"

    companion object : JsonParser<CrashEvent> {
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): CrashEvent = CrashEvent(
            json.getString("exception"),
            json.optString("message", null),
            json.getString("stacktrace"),
            json.getString("thread"),
            EventBase.fromJson(json)
        )
    }
}
