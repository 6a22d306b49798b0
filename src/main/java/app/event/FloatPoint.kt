/*
 * Builds a float point from a JSON object's "x" and "y" numbers, read as doubles and narrowed to
 * Float; the no-argument constructor gives the origin.
 */
package app.event

import sdk.core.capture.internal.util.value.FloatPointBase
import app.core.json.JsonParser
import android.graphics.PointF
import org.json.JSONException
import org.json.JSONObject

class FloatPoint(x: Float, y: Float) : FloatPointBase(x, y){
    constructor() : this(0f, 0f)
    companion object : JsonParser<PointF> {
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject) = FloatPoint(
            json.getDouble("x").toFloat(),
            json.getDouble("y").toFloat()
        )
    }
}
