/*
 * Describes a rectangle by its top-left corner and size, converting to and from an Android Rect
 * and to JSON with the keys x, y, w and h.
 */
package app.event

import app.common.environment.EnvironmentInfo
import app.core.json.JsonParser
import app.core.json.JsonSerializable
import android.graphics.Rect
import org.json.JSONException
import org.json.JSONObject

data class ViewFrame(var x: Int, var y: Int, var width: Int, var height: Int) : JsonSerializable {
    constructor(viewFrame: ViewFrame) : this(viewFrame.x, viewFrame.y, viewFrame.width, viewFrame.height)
    /**
     * Edges become a size: Rect(10, 20, 110, 70) gives x 10, y 20, width 100, height 50.
     */
    constructor(rect: Rect) : this(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top)
    constructor() : this(0, 0, 0, 0)

    /**
     * Reverses the Rect constructor, so the example above maps back to Rect(10, 20, 110, 70).
     */
    fun toRect() = Rect(x, y, x + width, y + height)

    override fun toJson(): JSONObject = JSONObject().apply {
        put("x", x)
        put("y", y)
        put("w", width)
        put("h", height)
    }

    override fun toString(): String = EnvironmentInfo.toJsonString(toJson()) ?: "undefined"

    companion object : JsonParser<ViewFrame> {
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject) = ViewFrame(
            json.getInt("x"),
            json.getInt("y"),
            json.getInt("w"),
            json.getInt("h")
        )
    }
}
