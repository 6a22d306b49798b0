package app.core.json

import org.json.JSONObject

/**
 * Writes an object as JSON.
 */
interface JsonSerializable {
    fun toJson(): JSONObject
}
