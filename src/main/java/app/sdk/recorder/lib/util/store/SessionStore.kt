package app.sdk.recorder.lib.util.store

import app.core.json.JsonSerializable
import org.json.JSONObject

/**
 * Each session's visitor key, kept across app starts: first the key generated on the device,
 * then the visitor id that the server gave for it.
 */
class SessionStore(json: JSONObject?) : JsonSerializable {

    private val keys = json ?: JSONObject()

    fun put(sessionName: String, key: String) {
        keys.put(sessionName, key)
    }

    fun get(sessionName: String): String? = keys.optString(sessionName).takeIf { it.isNotEmpty() }

    fun remove(sessionName: String) {
        keys.remove(sessionName)
    }

    fun putVid(vid: String, sessionName: String) = put(sessionName, vid)

    override fun toJson(): JSONObject = JSONObject(keys.toString())
}
