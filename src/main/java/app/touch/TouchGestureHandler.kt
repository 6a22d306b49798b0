package app.touch

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import app.event.Gesture
import app.event.Multitouch
import app.event.PointerTouch
import app.event.RageClick
import app.event.SelectorEvent
import app.event.ViewFrame
import app.gesture.GestureAttacher
import app.util.ViewGeometry
import java.lang.ref.WeakReference

/**
 * Turns what MultitouchDetector finds into events for the callbacks, named after the anchor's
 * activity (or the anchor's class when it has none). Coordinates are in screen pixels.
 */
class TouchGestureHandler(
    private val anchor: WeakReference<View>?,
    private val multitouchCallback: GestureAttacher.MultitouchCallback,
    private val gestureCallback: GestureAttacher.GestureCallback,
) {

    fun onMultitouch(touches: List<PointerTouch>) =
        multitouchCallback.onMultitouch(componentName(), Multitouch(touches))

    /**
     * Reports the deepest visible view under the tap, searched from the anchor's root view.
     */
    fun onTap(x: Int, y: Int) {
        val root = anchor?.get()?.rootView ?: return
        val view = viewAt(root, x, y) ?: return
        gestureCallback.onGesture(
            SelectorEvent(
                SelectorEvent.TYPE_CLICK,
                componentName(),
                viewName(view),
                view.javaClass.name,
                ViewFrame(screenRect(view))
            )
        )
    }

    fun onMove(start: PointerTouch, end: PointerTouch, duration: Long) =
        gestureCallback.onGesture(Gesture(componentName(), start, end, duration))

    fun onRageClick() = gestureCallback.onGesture(RageClick(componentName()))

    private fun componentName(): String {
        val view = anchor?.get() ?: return UNKNOWN_COMPONENT
        // A window's decor view may have a context of its own; its content view has the activity's
        val activity = activityOf(view.context)
            ?: view.findViewById<View>(android.R.id.content)?.let { activityOf(it.context) }
        return activity?.let { ViewGeometry.getActivityName(it) } ?: view.javaClass.name
    }

    private fun activityOf(context: Context?): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> activityOf(context.baseContext)
        else -> null
    }

    // Children are searched from the top-most one down
    private fun viewAt(view: View, x: Int, y: Int): View? {
        if (view.visibility != View.VISIBLE || !screenRect(view).contains(x, y)) return null
        if (view is ViewGroup) {
            for (index in view.childCount - 1 downTo 0) {
                viewAt(view.getChildAt(index), x, y)?.let { return it }
            }
        }
        return view
    }

    private fun screenRect(view: View): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }

    // The id's resource name, or the class name for views without a resource id
    private fun viewName(view: View): String =
        if (view.id == View.NO_ID) view.javaClass.simpleName
        else try {
            view.resources.getResourceEntryName(view.id)
        } catch (e: Resources.NotFoundException) {
            view.javaClass.simpleName
        }

    companion object {
        private const val UNKNOWN_COMPONENT = "unknown"
    }
}
