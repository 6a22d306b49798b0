package sdk.lib.core.base.util.common

import org.json.JSONArray
import org.json.JSONObject

object JsonUtils {

    /** Whether both values hold the same JSON: same keys, same items, same values, at every depth. */
    fun isEqual(first: Any?, second: Any?): Boolean = when {
        first is JSONObject && second is JSONObject -> first.length() == second.length() &&
            first.keys().asSequence().all { second.has(it) && isEqual(first.get(it), second.get(it)) }
        first is JSONArray && second is JSONArray -> first.length() == second.length() &&
            (0 until first.length()).all { isEqual(first.get(it), second.get(it)) }
        else -> first == second
    }
}
