/*
 * Stores the list of event tracking modes as an event, written as a JSON array of enum names under
 * tracking_modes next to the base fields and read back in the same order.
 */
package app.event

import sdk.core.capture.internal.model.base.common.EventBase
import app.common.environment.EnvironmentInfo
import app.core.json.JsonParser
import app.utils.extensions.toStringList
import com.smartlook.sdk.smartlook.analytic.api.EventTrackingMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The event tracking modes in effect from the event's time.
 */
class EventTrackingModeEvent(
    val trackingModes: List<EventTrackingMode>,
    eventBase: EventBase = EventBase()
) : EventBase(eventBase) {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("tracking_modes", JSONArray(trackingModes.map { it.name }))
        addBaseFields(this)
    }

    override fun toString(): String = EnvironmentInfo.toJsonString(toJson()) ?: "undefined"

    companion object : JsonParser<EventTrackingModeEvent> {
        /**
         * Enum names are written so valueOf can map them back; a name with no matching constant
         * makes parsing throw IllegalArgumentException rather than JSONException.
         */
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): EventTrackingModeEvent = EventTrackingModeEvent(
            json.getJSONArray("tracking_modes").toStringList().map { EventTrackingMode.valueOf(it) },
            EventBase.fromJson(json)
        )
    }
}
