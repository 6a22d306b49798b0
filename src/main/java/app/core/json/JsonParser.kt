package app.core.json

import org.json.JSONObject

/**
 * Reads an object of type [T] from JSON.
 */
interface JsonParser<T> {
    fun fromJson(json: JSONObject): T
}
