/*
 * Describes one captured window: its dim amount, position and size, and the colored rectangles
 * drawn in it. toJson writes these under short keys, with data as an array of ColoredRect objects.
 * WindowParser reads the same keys back and builds each rectangle through ColoredRect.CREATOR.
 */
package app.rendering.simplified

import app.utils.extensions.toJsonArray
import app.utils.extensions.toList
import app.common.environment.EnvironmentInfo
import app.core.json.JsonParser
import app.core.json.JsonSerializable
import android.graphics.Rect
import org.json.JSONObject

class Window(
    val dimAmount: Float,
    var x: Int, var y: Int, var width: Int, var height: Int,
    var data: List<ColoredRect>
) : JsonSerializable {

    override fun toString() = EnvironmentInfo.toJsonString(toJson()) ?: "undefined"

    override fun toJson(): JSONObject = JSONObject().also {
        it.put("dim_amount", dimAmount)
        it.put("x", x)
        it.put("y", y)
        it.put("w", width)
        it.put("h", height)
        it.put("data", data.toJsonArray())
    }

    class WindowParser : JsonParser<Window> {
        override fun fromJson(json: JSONObject): Window {
            val data = json.getJSONArray("data")
            // The dim amount is read as a double and narrowed back to Float to match the
            // constructor.
            return Window(
                json.getDouble("dim_amount").toFloat(),
                json.getInt("x"),
                json.getInt("y"),
                json.getInt("w"),
                json.getInt("h"),
                data.toList().map { ColoredRect.CREATOR.fromJson(it) }
            )
        }
    }

    companion object {
        val CREATOR = WindowParser()
    }

    /**
     * Takes the origin and size from the Rect, as ColoredRect does.
     */
    constructor(
        dimAmount: Float, rect: Rect, data: List<ColoredRect>
    ) : this(dimAmount, rect.left, rect.top, rect.width(), rect.height(), data)
}
