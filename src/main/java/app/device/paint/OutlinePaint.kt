package app.device.paint

import android.graphics.Paint
import app.core.SdkConstants

/** Paints a masked area: fills it, and its outline, with the outline colour (the default one when [color] is null). */
class OutlinePaint(strokeWidth: Float, color: Int?) : Paint() {

    init {
        style = Style.FILL_AND_STROKE
        this.strokeWidth = strokeWidth
        this.color = color ?: SdkConstants.outlineColor()
    }
}
