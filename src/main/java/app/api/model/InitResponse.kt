/*
 * Models the initialization reply (sid, rid and playUrl plus the inherited ok flag) and converts
 * it both ways. The companion parses JSON leniently, and toJson writes the same four keys back, so
 * a parsed reply serializes to the same shape.
 */
package app.api.model

import app.core.schema.FieldSpec
import app.core.json.JsonParser
import app.core.json.JsonSerializable
import org.json.JSONObject

data class InitResponse(
    var sid: String?,
    var rid: String?,
    var playUrl: String?
) : BaseResponse(), JsonSerializable {

    companion object : JsonParser<InitResponse> {

        /**
         * Declares each key that fromJson reads as optional, matching the parser, which accepts
         * any of them being absent.
         */
        val fields = listOf(
            FieldSpec(name = "ok", optional = true),
            FieldSpec(name = "sid", optional = true),
            FieldSpec(name = "rid", optional = true),
            FieldSpec(name = "playUrl", optional = true)
        )

        override fun fromJson(json: JSONObject): InitResponse {
            val sid = json.optString("sid", null)
            val rid = json.optString("rid", null)
            val playUrl = json.optString("playUrl", null)

            return InitResponse(sid, rid, playUrl).apply {
                // Unlike GeneralResponse, a missing ok defaults to false instead of throwing, so
                // an empty object {} parses to ok false with three null fields.
                setOk(json.optBoolean("ok", false))
            }
        }
    }

    override fun toJson(): JSONObject = JSONObject().apply {
        put("ok", isOk())
        put("sid", sid)
        put("rid", rid)
        put("playUrl", playUrl)
    }
}
