package app.tracking.time

import android.content.Context
import android.graphics.Point
import android.view.WindowManager
import app.storage.file.ContextExtractorUtil

/** The display's real size in its current rotation. */
class ScreenSize {

    /** The size in pixels, or null when the app has no window manager to ask. */
    fun screenSize(): Point? {
        val windowManager = ContextExtractorUtil.appContext().getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        return windowManager?.defaultDisplay?.let { display -> Point().also { display.getRealSize(it) } }
    }
}
