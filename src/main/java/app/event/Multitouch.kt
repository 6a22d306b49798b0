/*
 * Holds the list of pointer touches for one event and converts it to and from JSON, storing the
 * touches as an array under "touches" beside the EventBase fields on the same object.
 */
package app.event

import sdk.core.capture.internal.model.base.common.EventBase
import app.utils.extensions.toJsonArray
import app.utils.extensions.toList
import app.core.json.JsonParser
import org.json.JSONException
import org.json.JSONObject

class Multitouch(
    var touches: List<PointerTouch>,
    eventBase: EventBase = EventBase()
) : EventBase(eventBase) {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("touches", touches.toJsonArray())
        addBaseFields(this)
    }

    companion object : JsonParser<Multitouch> {
        /**
         * Touches keep their array order, and an empty array yields an empty list.
         */
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): Multitouch = Multitouch(
            json.getJSONArray("touches").toList().map { PointerTouch.fromJson(it) },
            EventBase.fromJson(json)
        )
    }
}
