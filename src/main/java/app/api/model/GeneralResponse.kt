/*
 * Parses a generic reply made of an ok flag and optional error and message strings, using the
 * companion JsonParser.
 */
package app.api.model

import app.core.json.JsonParser
import org.json.JSONObject

data class GeneralResponse(
    val error: String?,
    val message: String?
) : BaseResponse() {

    companion object : JsonParser<GeneralResponse> {
        /**
         * A missing error or message key becomes null, but getBoolean throws a JSONException when
         * ok is absent or not a boolean, so ok is required here.
         */
        override fun fromJson(json: JSONObject): GeneralResponse =
            GeneralResponse(
                error = json.optString("error", null),
                message = json.optString("message", null)
            ).apply { setOk(json.getBoolean("ok")) }
    }
}
