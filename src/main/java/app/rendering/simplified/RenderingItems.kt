/*
 * Calls a callback with each item's rendering item, simplified items and index.
 */
package app.rendering.simplified

fun List<SimplifiedRenderingItem>.forEachItem(onEach: (RenderingItem, List<SimplifiedItem>, Int) -> Unit) {
    forEachIndexed { index, item ->
        onEach(item.renderingItem, item.simplifiedItems, index)
    }
}
