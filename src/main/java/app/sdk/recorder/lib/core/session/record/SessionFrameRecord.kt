/*
 * Holds one record's events, device config and figures, and turns them into a single JSON object.
 * Each event list becomes a JSON array under a snake_case key. The scalar figures go in as plain
 * values. The fields are fixed at construction, and toJson builds a fresh object from them on
 * every call.
 */
package app.sdk.recorder.lib.core.session.record

import app.core.json.JsonSerializable
import app.event.ConnectionEvent
import app.event.CrashEvent
import app.event.EventTrackingModeEvent
import app.event.Gesture
import app.event.KeyboardEvent
import app.event.Multitouch
import app.event.OrientationEvent
import app.event.RageClick
import app.event.SelectorEvent
import app.event.ViewEvent
import app.rendering.simplified.RenderingData
import app.rendering.simplified.RenderingModeEvent
import app.utils.extensions.toJsonArray
import network.intercept.model.InterceptedRequest
import org.json.JSONObject

/**
 * One record of a session as written to its session.txt: the events gathered while it ran, the
 * device config and the record's figures.
 */
class SessionFrameRecord(
    val multiTouches: List<Multitouch>,
    val selectors: List<SelectorEvent>,
    val rageClicks: List<RageClick>,
    val views: List<ViewEvent>,
    val orientations: List<OrientationEvent>,
    val keyboardEvents: List<KeyboardEvent>,
    val interceptedRequests: List<InterceptedRequest>,
    val connectionEvents: List<ConnectionEvent>,
    val renderingModeEvents: List<RenderingModeEvent>,
    val eventTrackingModeEvents: List<EventTrackingModeEvent>,
    val crashEvents: List<CrashEvent>,
    val renderingData: List<RenderingData>,
    val gestures: List<Gesture>,
    val config: JSONObject,
    val order: Int,
    val isClosingRecord: Boolean,
    val start: Long,
    val duration: Long,
    val videoStart: Long,
    val batteryLevelStart: Float,
    val batteryLevelEnd: Float,
    val appFrameTime: Float,
    val appFrameJank: Int,
    val touchLayout: String?,
    val keyboardState: Boolean
) : JsonSerializable {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("multitouches", multiTouches.toJsonArray())
        put("selectors", selectors.toJsonArray())
        put("rage_clicks", rageClicks.toJsonArray())
        put("views", views.toJsonArray())
        put("orientations", orientations.toJsonArray())
        put("keyboard_events", keyboardEvents.toJsonArray())
        put("intercepted_requests", interceptedRequests.toJsonArray())
        put("connection_events", connectionEvents.toJsonArray())
        put("rendering_mode_events", renderingModeEvents.toJsonArray())
        put("event_tracking_mode_events", eventTrackingModeEvents.toJsonArray())
        put("crash_events", crashEvents.toJsonArray())
        put("rendering_data", renderingData.toJsonArray())
        put("gestures", gestures.toJsonArray())
        // The config object is put by reference, not copied, so later changes to it also show in
        // this output.
        put("config", config)
        put("order", order)
        put("is_closing_record", isClosingRecord)
        put("session_start", start)
        put("session_duration", duration)
        put("video_start", videoStart)
        put("battery_level_start", batteryLevelStart.toDouble())
        put("battery_level_end", batteryLevelEnd.toDouble())
        put("app_frame_time", appFrameTime.toDouble())
        put("app_frame_jank", appFrameJank)
        // JSONObject.NULL keeps the key when there is no layout, since put with a plain null
        // removes the key.
        put("touch_layout", touchLayout ?: JSONObject.NULL)
        put("keyboard_state", keyboardState)
    }
}
