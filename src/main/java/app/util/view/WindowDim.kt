package app.util.view

import android.view.WindowManager

/** How much a window dims what lies behind it. */
object WindowDim {

    /** The alpha (0-255) of the black that the window draws behind itself, or null when it dims nothing. */
    fun alphaOf(layoutParams: WindowManager.LayoutParams?): Float? {
        val params = layoutParams ?: return null
        if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND == 0) return null
        return params.dimAmount * 255f
    }
}
