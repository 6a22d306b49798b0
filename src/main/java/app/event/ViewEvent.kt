/*
 * Records a screen starting or stopping to be seen as an event, writing its type and state by
 * their codes, and rebuilds it with seenAt and the event time taken from the same parsed base.
 */
package app.event

import sdk.core.capture.internal.model.base.common.EventBase
import app.common.environment.EnvironmentInfo
import app.core.json.JsonParser
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewState
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewType
import org.json.JSONException
import org.json.JSONObject

/**
 * A screen (activity, fragment or a view tracked by name) that started or stopped being seen;
 * the duration is -1 when unknown.
 */
class ViewEvent(
    val viewClass: String,
    val viewType: ViewType,
    val state: ViewState,
    val viewDuration: Long,
    val seenAt: Long,
    eventBase: EventBase = EventBase(seenAt)
) : EventBase(eventBase) {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("vc_class_name", viewClass)
        put("type", viewType.code)
        put("state", state.code)
        // Written as is, so the -1 that means an unknown duration is kept through parsing.
        put("duration", viewDuration)
        addBaseFields(this)
    }

    override fun toString(): String = EnvironmentInfo.toJsonString(toJson()) ?: "undefined"

    companion object : JsonParser<ViewEvent> {
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): ViewEvent = EventBase.fromJson(json).let {
            ViewEvent(
                json.getString("vc_class_name"),
                ViewType.fromCode(json.getString("type")),
                ViewState.fromCode(json.getString("state")),
                json.getLong("duration"),
                it.eventTime,
                it
            )
        }
    }
}
