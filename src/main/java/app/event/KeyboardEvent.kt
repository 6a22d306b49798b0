/*
 * Models a keyboard event as a type string plus a view frame, written into one flat JSON object
 * that also carries the EventBase fields; fromJson reads both parts back from that same object.
 */
package app.event

import sdk.core.capture.internal.model.base.common.EventBase
import app.core.json.JsonParser
import org.json.JSONException
import org.json.JSONObject

class KeyboardEvent(
    var type: String,
    var viewFrame: ViewFrame,
    eventBase: EventBase = EventBase()
) : EventBase(eventBase) {
    @Throws(JSONException::class)
    override fun toJson() = JSONObject().apply {
        put("type", type)
        // The frame is nested as its own object under "frame", in the shape ViewFrame.fromJson
        // expects.
        put("frame", viewFrame.toJson())
        addBaseFields(this)
    }

    companion object : JsonParser<KeyboardEvent> {
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): KeyboardEvent = KeyboardEvent(
            json.getString("type"),
            ViewFrame.fromJson(json.getJSONObject("frame")),
            EventBase.fromJson(json)
        )
    }
}
