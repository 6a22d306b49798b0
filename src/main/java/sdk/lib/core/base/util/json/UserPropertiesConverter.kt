package sdk.lib.core.base.util.json

import org.json.JSONException
import org.json.JSONObject

/**
 * Reads user properties and merges them into the stored ones.
 */
object UserPropertiesConverter {

    /** The properties of a JSON text, or null when the text is not a JSON object. */
    fun fromString(properties: String): JSONObject? = try {
        JSONObject(properties)
    } catch (e: JSONException) {
        null
    }

    /** The properties as the server keeps them: string values, null values left out. */
    fun process(properties: JSONObject): JSONObject = JSONObject().apply {
        properties.keys().forEach { key ->
            properties.get(key).takeUnless { it == JSONObject.NULL }?.let { put(key, it.toString()) }
        }
    }

    /**
     * Puts [new] into [current]: with [immutable] a key already set keeps its first value,
     * otherwise it takes the new one.
     */
    fun merge(current: JSONObject, new: JSONObject, immutable: Boolean): JSONObject = current.apply {
        new.keys().forEach { key ->
            if (!immutable || !has(key)) put(key, new.get(key))
        }
    }
}
