package app.device

import android.content.Context
import android.graphics.Point
import android.view.WindowManager
import app.storage.file.ContextExtractorUtil

/**
 * The device's display: its size in pixels and its rotation.
 */
object DisplayInfo {

    object DeviceMetrics {
        private val display
            get() = (ContextExtractorUtil.appContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

        private fun size() = Point().also { display.getRealSize(it) }

        fun screenWidth(): Float = size().x.toFloat()

        fun screenHeight(): Float = size().y.toFloat()

        fun maxSize(): Int = size().let { maxOf(it.x, it.y) }

        /** One of the Surface.ROTATION_ values. */
        fun orientation(): Int = display.rotation
    }
}
