/*
 * Records an interaction with a view, with its screen, name, class and frame, as an event JSON
 * object with the base fields, and rebuilds it from the same keys.
 */
package app.event

import sdk.core.capture.internal.model.base.common.EventBase
import app.common.environment.EnvironmentInfo
import app.core.json.JsonParser
import org.json.JSONException
import org.json.JSONObject

/**
 * A view that was clicked, or that gained or lost focus ([type]), named by [viewName].
 */
class SelectorEvent(
    val type: String,
    val activityName: String,
    val viewName: String,
    val viewClass: String,
    val viewFrame: ViewFrame,
    eventBase: EventBase = EventBase()
) : EventBase(eventBase) {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("type", type)
        put("vc_class_name", activityName)
        // The view name goes under the key selector, and the activity under vc_class_name, the key
        // the other screen events also use.
        put("selector", viewName)
        put("view_class", viewClass)
        put("frame", viewFrame.toJson())
        addBaseFields(this)
    }

    override fun toString(): String = EnvironmentInfo.toJsonString(toJson()) ?: "undefined"

    companion object : JsonParser<SelectorEvent> {
        /**
         * Values expected for type; neither toJson nor fromJson checks that type is one of them,
         * so any string round-trips.
         */
        const val TYPE_CLICK = "click"
        const val TYPE_FOCUS_GAIN = "focus_gain"
        const val TYPE_FOCUS_LOST = "focus_lost"

        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): SelectorEvent = SelectorEvent(
            json.getString("type"),
            json.getString("vc_class_name"),
            json.getString("selector"),
            json.getString("view_class"),
            ViewFrame.fromJson(json.getJSONObject("frame")),
            EventBase.fromJson(json)
        )
    }
}
