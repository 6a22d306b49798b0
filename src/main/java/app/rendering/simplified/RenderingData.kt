package app.rendering.simplified

import app.utils.extensions.toJsonArray
import app.utils.extensions.toList
import app.utils.json.EnvironmentInfo
import app.utils.json.JsonParser
import app.utils.json.JsonSerializable
import org.json.JSONObject

class RenderingData(var timeMillis: Long, val windows: List<Window>) : JsonSerializable {

    override fun toString() = EnvironmentInfo.formatter.format(toJson()) ?: "undefined"

    override fun toJson(): JSONObject = JSONObject().also {
        it.put("time", timeMillis)
        it.put("windows", windows.toJsonArray())
    }

    class ViewTreeSnapshotParser : JsonParser<RenderingData> {
        override fun fromJson(json: JSONObject): RenderingData {
            val windows = json.getJSONArray("windows")
            return RenderingData(
                json.getLong("time"),
                windows.toList().map { Window.CREATOR.fromJson(it) }
            )
        }
    }

    companion object {
        val CREATOR = ViewTreeSnapshotParser()
    }

    constructor(windows: List<Window>) : this(System.currentTimeMillis(), windows)
}
