/*
 * Stores one touch as integer x, y and id, written to and read from JSON under those same three
 * keys.
 */
package app.event

import app.core.json.JsonParser
import app.core.json.JsonSerializable
import org.json.JSONException
import org.json.JSONObject

/**
 * As a data class, two touches are equal when x, y and id all match.
 */
data class PointerTouch(
    var x: Int,
    var y: Int,
    var id: Int
) : JsonSerializable {

    @Throws(JSONException::class)
    override fun toJson(): JSONObject = JSONObject().apply {
        put("x", x)
        put("y", y)
        put("id", id)
    }

    companion object : JsonParser<PointerTouch> {
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject) = PointerTouch(
            json.getInt("x"),
            json.getInt("y"),
            json.getInt("id")
        )
    }

}
