package app.core

import android.graphics.Color

/** Colours, sizes and names that the frame rendering shares. */
object SdkConstants {

    /** Outline of the views drawn in the wireframe modes. */
    fun strokeColor(): Int = Color.rgb(0x8A, 0xB4, 0xF8)

    fun strokeWidth(): Float = 2f

    /** Fill of the views drawn in the wireframe modes. */
    fun fillColor(): Int = Color.rgb(0x1D, 0x3F, 0x72)

    /** Shadow around the windows that lie above the first one. */
    fun shadowRadius(): Float = 8f

    /** Side of the icons drawn in the icon blueprint mode, in pixels. */
    fun iconSize(): Float = 24f

    /** Colour of a frame where no view root lies. */
    fun screenshotBackgroundColor(): Int = Color.BLACK

    /** Colour that masks sensitive views unless the app sets its own. */
    fun outlineColor(): Int = Color.rgb(0x44, 0x44, 0x44)

    /** Name of the feature flag that turns the app's frame metrics on. */
    fun frameMetricsFeature(): String = "frame_metrics"
}
