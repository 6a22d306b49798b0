/*
 * Wraps an integer orientation as an event that is also a ValueProvider, whose getValue returns
 * that integer; it writes the orientation beside the EventBase fields and parses both back from
 * one JSON object.
 */
package app.event

import sdk.core.capture.internal.model.base.common.EventBase
import sdk.core.capture.internal.util.value.ValueProvider
import app.common.environment.EnvironmentInfo
import app.core.json.JsonParser
import org.json.JSONException
import org.json.JSONObject

class OrientationEvent(
    var orientation: Int,
    eventBase: EventBase = EventBase()
) : EventBase(eventBase), ValueProvider<Int> {

    override fun getValue() = orientation

    override fun toJson(): JSONObject = JSONObject().apply {
        put("orientation", orientation)
        addBaseFields(this)
    }

    /**
     * Prints the JSON form, falling back to "undefined" when EnvironmentInfo.toJsonString returns
     * null.
     */
    override fun toString(): String = EnvironmentInfo.toJsonString(toJson()) ?: "undefined"

    companion object : JsonParser<OrientationEvent> {
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): OrientationEvent = OrientationEvent(
            json.getInt("orientation"),
            EventBase.fromJson(json)
        )
    }
}
