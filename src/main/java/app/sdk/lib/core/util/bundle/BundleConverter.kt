package app.sdk.lib.core.util.bundle

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns a Bundle into JSON; nested bundles become objects, arrays and lists become arrays.
 */
object BundleConverter {

    fun toJson(bundle: Bundle?): JSONObject = JSONObject().apply {
        bundle?.keySet()?.forEach { key ->
            @Suppress("DEPRECATION")
            put(key, convert(bundle.get(key)))
        }
    }

    private fun convert(value: Any?): Any? = when (value) {
        is Bundle -> toJson(value)
        is Array<*> -> JSONArray(value.map(::convert))
        is Iterable<*> -> JSONArray(value.map(::convert))
        else -> JSONObject.wrap(value)
    }
}
