/*
 * Holds one colored rectangle as a color string plus its origin and size. It converts to and from
 * a JSONObject with the keys color, x, y, w and h.
 */
package app.rendering.simplified

import app.core.json.JsonParser
import app.core.json.JsonSerializable
import android.graphics.Rect
import org.json.JSONObject

class ColoredRect(
    val color: String,
    val x: Int, val y: Int, val width: Int, val height: Int
) : JsonSerializable {

    override fun toJson(): JSONObject = JSONObject().also {
        it.put("color", color)
        it.put("x", x)
        it.put("y", y)
        it.put("w", width)
        it.put("h", height)
    }

    class ColoredRectParser : JsonParser<ColoredRect> {
        override fun fromJson(json: JSONObject): ColoredRect =
            ColoredRect(
                json.getString("color"),
                json.getInt("x"),
                json.getInt("y"),
                json.getInt("w"),
                json.getInt("h")
            )
    }

    companion object {
        val CREATOR = ColoredRectParser()
    }

    /**
     * Converts the Rect's edges to an origin and a size. For example, Rect(10, 20, 110, 70) gives
     * x 10, y 20, width 100 and height 50.
     */
    constructor (color: String, rect: Rect) :
            this(color, rect.left, rect.top, rect.width(), rect.height())
}
