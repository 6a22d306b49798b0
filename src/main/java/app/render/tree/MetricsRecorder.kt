/*
 * Walks a view tree depth-first, parents before children, turning each inspected, visible view
 * into one rendering item. It passes down the parent's hash, the visible rect and the nearest
 * scrollable ancestor's hash, so children are clipped and tagged against them.
 */
package app.render.tree

import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import app.device.views.ViewFilter
import app.rendering.simplified.RenderingItem
import app.rendering.simplified.SimplifiedItem
import app.rendering.simplified.SimplifiedRenderingItem
import app.util.ViewGeometry

/** Walks a window's views, parents first, into the items that the wireframe modes draw and record. */
class MetricsRecorder {

    fun record(root: View): List<SimplifiedRenderingItem> {
        val items = ArrayList<SimplifiedRenderingItem>()
        collect(root, null, "", ViewGeometry.RectMath.viewRect(root), 0, items)
        return items
    }

    // Views that are hidden, or clipped away by a parent, are left out with their children
    private fun collect(
        view: View,
        parentHash: String?,
        scrollableParentHash: String,
        parentVisibleRect: Rect,
        depth: Int,
        items: MutableList<SimplifiedRenderingItem>
    ) {
        if (!ViewFilter.shouldInspect(view)) return
        val fullRect = ViewGeometry.RectMath.viewRect(view)
        val visibleRect = ViewGeometry.RectMath.intersect(fullRect, parentVisibleRect)
        if (visibleRect.isEmpty) return

        val hash = Integer.toHexString(System.identityHashCode(view))
        val isRecyclerViewItem = view.parent?.javaClass?.name?.endsWith("RecyclerView") == true
        val renderingItem = RenderingItem(
            fullRect, visibleRect, depth, view, hash, parentHash, scrollableParentHash, isRecyclerViewItem
        )
        // items.size before the add is this item's index in the returned list.
        val simplifiedItem = SimplifiedItem(
            items.size, RectF(visibleRect), scrolled = scrollableParentHash.isNotEmpty(), clipped = visibleRect != fullRect
        )
        items.add(SimplifiedRenderingItem(renderingItem, listOf(simplifiedItem)))

        if (view is ViewGroup) {
            val scrolls = view.canScrollVertically(1) || view.canScrollVertically(-1) ||
                    view.canScrollHorizontally(1) || view.canScrollHorizontally(-1)
            // When the group does not clip its children, they are clipped to the same rect the
            // group itself was clipped to, not to the group's visible part.
            val childVisibleRect = if (view.clipChildren) visibleRect else parentVisibleRect
            for (index in 0 until view.childCount) {
                // A group that can scroll in any direction becomes the scrollable parent of all
                // its descendants, so their items get scrolled = true until a deeper scrolling
                // group replaces the hash.
                collect(view.getChildAt(index), hash, if (scrolls) hash else scrollableParentHash, childVisibleRect, depth + 1, items)
            }
        }
    }
}
