/*
 * Keeps one bitmap filled with the background colour and hands it out again while the requested
 * video size stays the same. A new one is created whenever the width or the height changes. A
 * reused bitmap keeps whatever was drawn on it earlier; only a newly created one starts with the
 * background colour.
 */
package app.screenshot.render

import android.graphics.Bitmap
import android.graphics.Canvas
import app.core.SdkConstants
import app.screenshot.model.VideoSize

class ReusableBitmap {
    private var bitmap: Bitmap? = null

    private fun createBitmap(optimalVideoSize: VideoSize): Bitmap {
        return Bitmap.createBitmap(optimalVideoSize.width, optimalVideoSize.height, Bitmap.Config.ARGB_8888).also {
            val canvas = Canvas(it)
            canvas.drawColor(SdkConstants.screenshotBackgroundColor())
        }
    }

    fun obtainBitmap(optimalVideoSize: VideoSize): Bitmap {
        if (bitmap == null) {
            bitmap = createBitmap(optimalVideoSize)
        } else {
            if (optimalVideoSize.width != bitmap?.width) {
                bitmap = createBitmap(optimalVideoSize)
            } else if (optimalVideoSize.height != bitmap?.height) {
                bitmap = createBitmap(optimalVideoSize)
            }
        }

        return bitmap ?: createBitmap(optimalVideoSize)
    }
}
