package app.sdk.recorder.lib.core.screenshot.mask

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Makes the opaque masks that cover sensitive areas of a frame.
 */
object MaskProvider {

    /** A black square mask [size] pixels wide, or null when no bitmap can be allocated for it. */
    fun mask(size: Int): Bitmap? = try {
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
    } catch (e: OutOfMemoryError) {
        null
    }
}
