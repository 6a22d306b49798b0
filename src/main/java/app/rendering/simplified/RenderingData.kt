/*
 * Pairs a capture time in milliseconds with the windows captured at that time. It converts both to
 * and from JSON, passing each window to Window.CREATOR.
 */
package app.rendering.simplified

import app.utils.extensions.toJsonArray
import app.utils.extensions.toList
import app.common.environment.EnvironmentInfo
import app.core.json.JsonParser
import app.core.json.JsonSerializable
import org.json.JSONObject

class RenderingData(var timeMillis: Long, val windows: List<Window>) : JsonSerializable {

    /**
     * Falls back to the text undefined when EnvironmentInfo.toJsonString yields null.
     */
    override fun toString() = EnvironmentInfo.toJsonString(toJson()) ?: "undefined"

    override fun toJson(): JSONObject = JSONObject().also {
        it.put("time", timeMillis)
        it.put("windows", windows.toJsonArray())
    }

    class RenderingDataParser : JsonParser<RenderingData> {
        override fun fromJson(json: JSONObject): RenderingData {
            // getJSONArray and getLong throw JSONException if windows or time is missing.
            val windows = json.getJSONArray("windows")
            return RenderingData(
                json.getLong("time"),
                windows.toList().map { Window.CREATOR.fromJson(it) }
            )
        }
    }

    companion object {
        val CREATOR = RenderingDataParser()
    }

    /**
     * Stamps the data with the current wall-clock time.
     */
    constructor(windows: List<Window>) : this(System.currentTimeMillis(), windows)
}
