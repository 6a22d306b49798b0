/*
 * A PointF that writes its coordinates as JSON "x" and "y", widened to doubles.
 */
package sdk.core.capture.internal.util.value

import android.graphics.PointF
import app.core.json.JsonSerializable
import org.json.JSONObject

open class FloatPointBase(x: Float, y: Float) : PointF(x, y), JsonSerializable {
    override fun toJson(): JSONObject = JSONObject().put("x", x.toDouble()).put("y", y.toDouble())
}
