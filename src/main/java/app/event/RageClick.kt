/*
 * Records a rage click against an activity name, stored under the JSON key "vc_class_name" next to
 * the EventBase fields; fromJson reads that key and the base fields from the same object.
 */
package app.event

import sdk.core.capture.internal.model.base.common.EventBase
import app.common.environment.EnvironmentInfo
import app.core.json.JsonParser
import org.json.JSONException
import org.json.JSONObject

class RageClick(
    val activityName: String,
    eventBase: EventBase = EventBase()
) : EventBase(eventBase) {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("vc_class_name", activityName)
        addBaseFields(this)
    }

    /**
     * Falls back to "undefined" when toJsonString returns null.
     */
    override fun toString(): String = EnvironmentInfo.toJsonString(toJson()) ?: "undefined"

    companion object : JsonParser<RageClick> {
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): RageClick = RageClick(
            json.getString("vc_class_name"),
            EventBase.fromJson(json)
        )
    }
}
