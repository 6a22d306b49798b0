/*
 * Renders a list of view roots into one new ARGB bitmap and leaves the drawing of items to
 * subclasses. For each root in order, renderBitmap dims the canvas by that root's window dim alpha
 * and looks up the root's items by its hashCode. It then filters them with the subclass's
 * ViewFilter and passes the rest to drawItems, flagging the first root. Later roots therefore
 * paint over earlier ones.
 */
package app.screenshot.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import app.logging.ViewRootLogger.ViewRoot
import app.rendering.simplified.SimplifiedRenderingItem
import app.util.geometry.ViewRootsSize
import app.util.view.WindowDim

internal abstract class BaseRenderer {

    interface ViewFilter {
        fun isSpacerView(view: View): Boolean
        fun isIconCandidate(view: View): Boolean
    }

    abstract fun createViewFilter(): ViewFilter

    abstract fun drawItems(
        bitmap: Bitmap,
        canvas: Canvas,
        isFirst: Boolean,
        simplifiedRenderingItems: List<SimplifiedRenderingItem>
    )

    /**
     * drawARGB takes an alpha from 0 to 255 and the float is truncated, e.g. 127.9 becomes 127; an
     * alpha of 0 leaves the canvas unchanged.
     */
    private fun fillBackground(alpha: Float, canvas: Canvas) {
        canvas.drawARGB(alpha.toInt(), 0, 0, 0)
    }

    // Drops spacer views and every item that lies inside an icon candidate
    private fun filterItems(list: List<SimplifiedRenderingItem>): List<SimplifiedRenderingItem> {
        val viewFilter = createViewFilter()
        val toRemoveList: MutableList<SimplifiedRenderingItem> = mutableListOf()
        val iconListIds: MutableList<String> = mutableListOf()

        // Parents must come before their children in the list, because a child is matched only
        // against hashes already collected. Each removed descendant adds its own hash, so
        // grandchildren go too: with icon A (hash a), B (parent a) and C (parent b), both B and C
        // are removed. The icon candidate itself is kept.
        for (item in list) {
            val rendering = item.renderingItem

            val isIconChild = if (iconListIds.isEmpty()) {
                false
            } else {
                iconListIds.find { it == rendering.parentHash } != null
            }

            if (isIconChild) {
                toRemoveList.add(item)
                iconListIds.add(rendering.hash)
            } else {
                if (viewFilter.isSpacerView(rendering.view)) {
                    toRemoveList.add(item)
                } else if (viewFilter.isIconCandidate(rendering.view)) {
                    iconListIds.add(rendering.hash)
                }
            }
        }

        // removeAll compares by equals, so any item equal to a removed one is dropped as well.
        return list.toMutableList().apply { removeAll(toRemoveList) }
    }

    fun renderBitmap(
        viewRoots: List<ViewRoot>,
        viewRootsSize: ViewRootsSize,
        simplifiedRenderingItemsForViewRoots: Map<Int, List<SimplifiedRenderingItem>>
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(
            viewRootsSize.width,
            viewRootsSize.height,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        viewRoots.forEachIndexed { index, viewRoot ->
            val alpha =
                WindowDim.alphaOf(viewRoot.layoutParams()) ?: 0f
            fillBackground(alpha, canvas)

            // A root with no entry in the map still gets its background dim but draws no items.
            val simplifiedRenderingItemsForRoot =
                simplifiedRenderingItemsForViewRoots.get(viewRoot.hashCode()) ?: return@forEachIndexed

            val simplifiedRenderingItems = filterItems(simplifiedRenderingItemsForRoot)

            // index == 0 tells the subclass that it is drawing the first root.
            simplifiedRenderingItems?.let { items ->
                drawItems(bitmap, canvas, index == 0, items)
            }
        }
        return bitmap
    }
}
