/*
 * Groups a view with its full and visible rectangles, tree depth, and its own and parent hashes.
 */
package app.rendering.simplified

import android.graphics.Rect
import android.view.View

data class RenderingItem(
    val fullViewRect: Rect,
    val visibleViewRect: Rect,
    val treeDepth: Int,
    val view: View,
    val hash: String,
    val parentHash: String?,
    val scrollableParentHash: String,
    val isRecyclerViewItem: Boolean,
)
