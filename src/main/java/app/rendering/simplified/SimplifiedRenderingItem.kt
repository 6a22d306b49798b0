/*
 * Pairs one RenderingItem with the simplified items derived from it.
 */
package app.rendering.simplified

data class SimplifiedRenderingItem(val renderingItem: RenderingItem, val simplifiedItems: List<SimplifiedItem>)
