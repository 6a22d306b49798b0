/*
 * Draws a wireframe of the screen: each item drawn becomes a filled rectangle with a stroked
 * outline, and when showIcons is set, recognised widget types also get a centred white icon. Space
 * views are dropped before drawing. Recognised widgets are icon candidates, so their descendants
 * are filtered out. For roots after the first, the first item's rectangle is filled with a
 * shadowed paint. The paints are created lazily from SdkConstants, once per renderer.
 */
package app.screenshot.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CalendarView
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.Space
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import android.widget.VideoView
import app.core.SdkConstants
import app.rendering.simplified.SimplifiedRenderingItem
import app.rendering.simplified.forEachItem
import app.util.view.DrawableTint
import app.util.view.ViewIcons
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton

internal class OverlayRenderer(private val showIcons: Boolean) : BaseRenderer() {

    /**
     * Each lazy paint is built on first use and then reused for every item and every render of
     * this instance.
     */
    private val strokePaint by lazy {
        Paint().apply {
            color = SdkConstants.strokeColor()
            style = Paint.Style.STROKE
            strokeWidth = SdkConstants.strokeWidth()
        }
    }

    private val fillPaint by lazy {
        Paint().apply {
            color = SdkConstants.fillColor()
            style = Paint.Style.FILL
        }
    }

    private val shadowPaint by lazy {
        Paint().apply {
            color = SdkConstants.fillColor()
            style = Paint.Style.FILL

            // A zero offset spreads the shadow evenly on all sides of the shape.
            setShadowLayer(
                SdkConstants.shadowRadius(), // Radius
                0.0f, 0.0f, // Offset
                Color.BLACK // Shadow color
            )
        }
    }

    override fun createViewFilter(): ViewFilter  {
        return object: ViewFilter {
            override fun isSpacerView(view: View): Boolean {
               return view is Space
            }

            /**
             * Icon candidates are exactly the views that isCustomView accepts, the same views that
             * get icons in drawItems.
             */
            override fun isIconCandidate(view: View): Boolean {
                return isCustomView(view)
            }
        }
    }

    override fun drawItems(
        bitmap: Bitmap,
        canvas: Canvas,
        isFirst: Boolean,
        simplifiedRenderingItems: List<SimplifiedRenderingItem>
    ) {
        // The list must not be empty, because first() throws on an empty list.
        val firstRenderingItem = simplifiedRenderingItems.first().renderingItem
        // The first root's base rectangle uses the plain fill, and later roots use the shadowed
        // fill.
        val firstPaint = if (isFirst) fillPaint else shadowPaint

        canvas.drawRect(firstRenderingItem.visibleViewRect, firstPaint)
        // Each item is filled and then outlined, so the stroke stays visible on top of the fill.
        simplifiedRenderingItems.forEachItem { renderingItem, _, _ ->
            canvas.drawRect(
                renderingItem.visibleViewRect,
                fillPaint
            )

            canvas.drawRect(renderingItem.visibleViewRect, strokePaint)

            if (showIcons) {
                if (isCustomView(renderingItem.view)) {


                    val out = Rect()
                    // Centres an iconSize square in the visible rect. E.g. a 24 px icon in a
                    // 0,0–100,60 rect lands at 38,18–62,42.
                    Gravity.apply(
                        Gravity.CENTER,
                        SdkConstants.iconSize().toInt(),
                        SdkConstants.iconSize().toInt(),
                        renderingItem.visibleViewRect,
                        out
                    )

                    // A view with no icon gets nothing drawn beyond its rectangle.
                    val drawable = ViewIcons.iconFor(renderingItem.view)


                    drawable?.let {
                        drawable.bounds = out
                        // The icon is tinted white before it is drawn, whatever its own colours
                        // are.
                        DrawableTint.tint(drawable, Color.WHITE)
                        drawable.draw(canvas)
                    }
                }
            }
        }
    }

    /**
     * Views whose class simple name contains AdView or MapView match by name alone, with no type
     * check.
     */
    private fun isCustomView(view: View): Boolean {
        return try {
            view is WebView ||
                    view is Button ||
                    view is TextView ||
                    view is ImageView ||
                    view is EditText ||
                    view is Switch ||
                    view is DatePicker ||
                    view is TimePicker ||
                    view is ProgressBar ||
                    view is VideoView ||
                    view is TextureView ||
                    view is SurfaceView ||
                    view is CalendarView ||
                    view is RatingBar ||
                    view is ImageButton ||
                    view is Spinner ||
                    view.javaClass.simpleName.contains("AdView") ||
                    view.javaClass.simpleName.contains("MapView") ||
                    view is FloatingActionButton ||
                    view is Chip ||
                    view is ChipGroup
        } catch (e: Throwable) {
            // Any Throwable raised during the checks makes the view count as not recognised.
            false
        }
    }
}
