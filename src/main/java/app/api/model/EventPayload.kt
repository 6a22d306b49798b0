/*
 * Serializes an event's vid, optional uid and optional props into a JSONObject; put drops the uid
 * or props key when its value is null.
 */
package app.api.model

import app.core.json.JsonSerializable
import org.json.JSONObject

class EventPayload(
    val vid: String,
    val uid: String?,
    val props: JSONObject?
) : JsonSerializable {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("vid", vid)
        put("uid", uid)
        put("props", props)
    }
}
