/*
 * Records the connection state as an event whose JSON is the connection's own object with the base
 * event fields added to it, so parsing reads both back from that one flat object.
 */
package app.event

import sdk.core.capture.internal.model.base.common.EventBase
import app.common.environment.EnvironmentInfo
import app.core.json.JsonParser
import app.sdk.recorder.lib.util.ConnectionInfo
import org.json.JSONException
import org.json.JSONObject

/**
 * The device's network connection as it was at the event's time.
 */
class ConnectionEvent(
    val connectionInfo: ConnectionInfo,
    eventBase: EventBase = EventBase()
) : EventBase(eventBase) {

    override fun toJson(): JSONObject = connectionInfo.toJson().apply {
        addBaseFields(this)
    }

    /**
     * Falls back to "undefined" when EnvironmentInfo.toJsonString gives null.
     */
    override fun toString(): String = EnvironmentInfo.toJsonString(toJson()) ?: "undefined"

    companion object : JsonParser<ConnectionEvent> {
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): ConnectionEvent = ConnectionEvent(
            ConnectionInfo.fromJson(json),
            EventBase.fromJson(json)
        )
    }
}
