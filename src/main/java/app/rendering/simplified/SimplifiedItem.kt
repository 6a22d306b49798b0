/*
 * Pairs an index with float bounds and scrolled and clipped flags.
 */
package app.rendering.simplified

import android.graphics.RectF

class SimplifiedItem(
    val index: Int, val bounds: RectF, val scrolled: Boolean = false, val clipped: Boolean = false

)
