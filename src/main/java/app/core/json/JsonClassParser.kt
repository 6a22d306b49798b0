package app.core.json

import org.json.JSONObject

/**
 * Parses JSON text into a class whose companion object is its [JsonParser].
 */
object JsonClassParser {

    @Suppress("UNCHECKED_CAST")
    fun <T> parse(json: String, desiredClass: Class<T>): T? {
        val parser = desiredClass.getField("Companion").get(null) as? JsonParser<T> ?: return null
        return parser.fromJson(JSONObject(json))
    }
}
