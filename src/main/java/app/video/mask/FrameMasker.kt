/*
 * Prepares captured screen frames for video by sizing the output, finding screen rectangles that
 * must be hidden, and painting over them. findSensitiveViews walks a view tree and returns a map
 * of keys to on-screen rects. maskFrame takes two such maps, named for before and after the draw,
 * merges them, and paints every resulting rect onto the frame. The frame can then be rotated and
 * scaled. Its target size comes from calculateVideoSize, or from fitVideoSize, which matches the
 * view-root bounds measured by measureViewRoots. The cached outlinePaint is shared across calls
 * and is rebuilt whenever outlineColor is assigned.
 */
package app.video.mask

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Build
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.config.services.AppComponents
import app.device.DisplayInfo
import app.util.ViewGeometry
import app.sdk.lib.core.util.log.Logger
import app.device.logging.SizeFormatter
import app.device.paint.OutlinePaint
import app.util.geometry.ViewRootsSize
import app.device.views.ViewFilter
import app.device.views.WebViewRects
import app.screenshot.model.VideoSize
import app.logging.ViewRootLogger.ViewRoot
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import java.lang.ref.WeakReference
import kotlin.math.min

internal object FrameMasker {

    /**
     * The data-class equality makes a key match by view and index. index is null for an ordinary
     * view and numbers each separate rect reported for one WebView.
     */
    data class ViewMapKey(val view: View, val index: Int? = null)

    var outlinePaint: OutlinePaint? = null

    /**
     * Assigning a colour replaces the cached paint immediately, so later maskFrame calls draw with
     * the new colour.
     */
    var outlineColor: Int? = null
        set(value) {
            outlinePaint = OutlinePaint(28f, value)
            field = value
        }

    /**
     * Half the device's larger size, capped at 720: a maxSize of 2400 gives 720, while 1280 gives
     * 640.
     */
    private fun maxDimension(): Int = min(DisplayInfo.DeviceMetrics.maxSize() / 2, 720)

    fun calculateVideoSize(): VideoSize {
        val screenSizeProvider = AppComponents.screenSize()
        val orientation = DisplayInfo.DeviceMetrics.orientation()

        // Any rotation other than ROTATION_0, including ROTATION_180, uses y/x. A null screen size
        // throws at the !! operator.
        val ratio = when (orientation) {
            Surface.ROTATION_0 -> screenSizeProvider.screenSize()!!.x.toFloat() / screenSizeProvider.screenSize()!!.y
            else -> screenSizeProvider.screenSize()!!.y.toFloat() / screenSizeProvider.screenSize()!!.x
        }

        // Height is always the max dimension and width follows the ratio: a 1080x2400 screen gives
        // ratio 0.45 and a 324x720 size.
        val size = VideoSize(width = (maxDimension() * ratio).toInt(), height = maxDimension())
        Logger.log(LogAspect.PRIVATE, "VideoSize", "Max video size: ${SizeFormatter.format(size)}")
        return size
    }

    fun maskFrame(frame: Bitmap,
                  preDrawSensitiveViews: Map<ViewMapKey, Rect>,
                  afterDrawSensitiveViews: Map<ViewMapKey, Rect>): Bitmap {
        val canvas = Canvas(frame)
        val rectsToDraw = ArrayList<Rect>()

        // If sensitive view was in view-roots before and after we drew the canvas, we want to find its
        // real views intersection in both canvases.
        // If sensitive view was in view-roots before or after we drew the canvas, we want to draw the bounds fully (if the view is actually sensitive).

        val commonViews = ArrayList<ViewMapKey>()

        // Common views
        for (preCommonEntry in preDrawSensitiveViews) {
            // Every pair is compared, so the cost is pre size times after size. A view found in
            // both maps contributes only the overlap of its two rects.
            for (afterCommonEntry in afterDrawSensitiveViews) {
                if (preCommonEntry.key != afterCommonEntry.key) continue
                rectsToDraw.add(ViewGeometry.RectMath.intersect(preCommonEntry.value, afterCommonEntry.value))
                commonViews.add(preCommonEntry.key)
            }
        }

        // Views in pre
        for ((key, value) in preDrawSensitiveViews) {
            // Views found in only one map are masked with their full rect.
            if (!commonViews.contains(key)) {
                rectsToDraw.add(value)
            }
        }

        // Views in post
        for ((key, value) in afterDrawSensitiveViews) {
            if (!commonViews.contains(key)) {
                rectsToDraw.add(value)
            }
        }

        for (rect in rectsToDraw) {
            // If no colour was ever assigned, the paint is created here once and cached.
            val paint = outlinePaint ?: OutlinePaint(28f, outlineColor).also { outlinePaint = it }
            canvas.drawRect(rect, paint)
        }

        // Drawing happens in place, so the returned bitmap is the same instance that was passed
        // in.
        return frame
    }

    fun findSensitiveViews(rootView: ViewGroup, blacklistedViews: List<WeakReference<View>>, whitelistedViews: List<WeakReference<View>>, blacklistedClasses: List<Class<*>>): Map<ViewMapKey, Rect> {
        val result = LinkedHashMap<ViewMapKey, Rect>()
        collectSensitiveViews(rootView, blacklistedViews, whitelistedViews, blacklistedClasses, result)
        // LinkedHashMap keeps the traversal order, and toMap returns a read-only copy.
        return result.toMap()
    }

    private fun collectSensitiveViews(viewGroup: ViewGroup, blacklistedViews: List<WeakReference<View>>, whitelistedViews: List<WeakReference<View>>, blacklistedClasses: List<Class<*>>, result: MutableMap<ViewMapKey, Rect>) {
        // The children are copied to a list first, so the loop walks a fixed snapshot of them.
        val viewsToCheck = (0 until viewGroup.childCount).map { viewGroup.getChildAt(it) }

        for (view in viewsToCheck) {
            if (!ViewFilter.shouldInspect(view)) continue

            // A sensitive view is stored with its whole rect. A non-sensitive WebView instead adds
            // one indexed entry per rect from WebViewRects.
            if (ViewFilter.isSensitive(view, blacklistedViews, whitelistedViews, blacklistedClasses)) {
                result[ViewMapKey(view)] = ViewGeometry.RectMath.viewRect(view)

                // a group that clips its children keeps them inside its own masked bounds, so they need no check
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // Below this API level the clipChildren test is skipped, so sensitive groups
                    // are always descended into.
                    if (view is ViewGroup && view.clipChildren) continue
                }
            } else if (view is WebView) {
                WebViewRects.findRects(view).forEachIndexed { index, rect ->
                    result[ViewMapKey(view, index)] = rect
                }
            }

            if (ViewFilter.isWhitelisted(view, whitelistedViews)) continue // do not descend into whitelisted views

            if (view is ViewGroup) {
                collectSensitiveViews(view, blacklistedViews, whitelistedViews, blacklistedClasses, result)
            }
        }
    }

    fun rotateFrame(frame: Bitmap, rotation: Int): Bitmap {
        // Only 90 and 270 are rotated, into a new bitmap with width and height swapped. Any other
        // value, including 180, returns the input unchanged.
        return if (rotation == 90 || rotation == 270) {
            val matrix = Matrix()
            matrix.postRotate(rotation.toFloat())
            Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, matrix, true)
        } else {
            frame
        }
    }

    fun scaleFrame(frame: Bitmap, videoSize: VideoSize): Bitmap {
        // The frame is stretched to the exact target size, so a differing aspect ratio distorts
        // it.
        return Bitmap.createScaledBitmap(frame, videoSize.width, videoSize.height, true)
    }

    fun measureViewRoots(viewRoots: List<ViewRoot>): ViewRootsSize {
        // The largest right and bottom edges are kept, measuring the extent from the origin. An
        // empty list returns Int.MIN_VALUE for both.
        var width = Int.MIN_VALUE
        var height = Int.MIN_VALUE
        viewRoots.forEach {
            if (it.bounds.right > width) {
                width = it.bounds.right
            }
            if (it.bounds.bottom > height) {
                height = it.bounds.bottom
            }
        }
        return ViewRootsSize(width, height)
    }

    fun fitVideoSize(maxVideoSize: VideoSize, rotation: Int, viewRootsSize: ViewRootsSize): VideoSize {
        // Roots of 1080x2000 at rotation 0 give 0.54. With a 324x720 maximum (ratio 0.45) the else
        // branch runs, and the height becomes 324 / 0.54 = 600.
        val rootsAspectRatio = if (rotation == 90 || rotation == 270) {
            viewRootsSize.height.toFloat() / viewRootsSize.width
        } else {
            viewRootsSize.width.toFloat() / viewRootsSize.height
        }

        val videoAspectRatio = maxVideoSize.width.toFloat() / maxVideoSize.height
        var adjustedWidth = maxVideoSize.width
        var adjustedHeight = maxVideoSize.height

        if (videoAspectRatio > rootsAspectRatio) {
            // Too wide, scale the width down
            adjustedWidth = (maxVideoSize.height * rootsAspectRatio).toInt()
        } else {
            // Too tall, scale the height down
            adjustedHeight = (maxVideoSize.width / rootsAspectRatio).toInt()
        }

        return alignVideoSize(adjustedWidth, adjustedHeight)
    }

    /**
     * Continuing that example, 324 and 600 become 320 and 592.
     */
    private fun alignVideoSize(width: Int, height: Int): VideoSize {
        var alignedWidth = width
        var alignedHeight = height

        // If width or height is an odd number, add 1
        if (alignedWidth % 2 == 1) {
            // A width of 333 becomes 334 here and then drops to 320 after rounding down to a
            // multiple of 16.
            alignedWidth++
        }
        if (alignedHeight % 2 == 1) {
            alignedHeight++
        }

        // Round down to a multiple of 16
        val remainderWidth = alignedWidth % 16
        val remainderHeight = alignedHeight % 16

        // Rounding down never exceeds the fitted size, but a value under 16 becomes 0.
        alignedWidth -= remainderWidth
        alignedHeight -= remainderHeight
        return VideoSize(alignedWidth, alignedHeight)
    }
}
