/*
 * Serializes an update request, renaming refererValue to referer and refererSource to
 * referer_source; vid and sid are always written, and null referer fields are dropped.
 */
package app.api.model

import app.core.json.JsonSerializable
import org.json.JSONObject

data class UpdateRequest(
    var vid: String,
    var sid: String,
    var refererValue: String?,
    var refererSource: String?,
): JsonSerializable {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("vid", vid)
        put("sid", sid)
        put("referer", refererValue)
        put("referer_source", refererSource)
    }
}
