/*
 * Records a rendering mode string as an event built on EventBase. It writes the mode under
 * rendering_mode next to the base fields and parses both back.
 */
package app.rendering.simplified

import sdk.core.capture.internal.model.base.common.EventBase
import app.utils.interfaces.TimedEvent
import app.common.environment.EnvironmentInfo
import app.core.json.JsonParser
import org.json.JSONObject

class RenderingModeEvent @JvmOverloads constructor(
    val renderingMode: String?, eventBase: EventBase = EventBase()
) : EventBase(eventBase), TimedEvent<String?> {

    /**
     * Satisfies TimedEvent by storing the time as the EventBase timestamp.
     */
    override fun setTime(time: Long) {
        setTimestamp(time)
    }

    override fun getMode() = renderingMode

    override fun toString() = EnvironmentInfo.toJsonString(toJson()) ?: "undefined"

    override fun toJson(): JSONObject = JSONObject().also {
        it.put("rendering_mode", renderingMode)
        addBaseFields(it)
    }

    class RenderingModeEventParser : JsonParser<RenderingModeEvent> {
        /**
         * Rebuilds the base fields from the same JSON object through EventBase.fromJson.
         */
        override fun fromJson(json: JSONObject) = RenderingModeEvent(
            json.getString("rendering_mode"),
            EventBase.fromJson(json)
        )
    }

    companion object {
        val CREATOR = RenderingModeEventParser()
    }
}
