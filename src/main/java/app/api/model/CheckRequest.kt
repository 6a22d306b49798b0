/*
 * Builds the check request body as a JSON object, with the body-declared mutable fields serialized
 * alongside the constructor values.
 */
package app.api.model

import app.core.AppInfo
import app.core.json.JsonSerializable
import org.json.JSONObject

data class CheckRequest(
    val apiKey: String,
    val vid: String?,
    val uid: String?,
    val sessionProps: JSONObject?,
    val customVid: String?
) : JsonSerializable {

    /**
     * Declared in the body rather than the constructor, so this and userAgent are excluded from
     * data-class equals, hashCode and copy.
     */
    var internalProps: InternalProps = InternalProps()
    var userAgent: String = AppInfo.instance.userAgent()

    override fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.put("key", apiKey)
        // With org.json, putting a null value omits the key, so absent vid, customVid, uid or
        // props leave no field.
        obj.put("vid", vid)
        obj.put("customVid", customVid)
        obj.put("uid", uid)
        obj.put("props", sessionProps)
        obj.put("internalProps", internalProps.toJson())
        obj.put("userAgent", userAgent)
        return obj
    }
}
