/*
 * Attaches touch tracking to activity windows and to popups found among view roots, with every
 * attachment sharing the same three callback objects. What those callbacks receive goes straight
 * to AppComponents' session handler. Attach and detach notices start and stop frame-metrics
 * tracking of a window, but only while that feature flag is on.
 */
package app.touch

import android.app.Activity
import android.view.Window
import android.widget.PopupWindow
import app.config.services.AppComponents
import app.core.SdkConstants
import app.event.Gesture
import app.event.Multitouch
import app.event.RageClick
import app.event.SelectorEvent
import app.gesture.GestureAttacher
import app.gesture.popup.PopupGestureAttacher
import app.gesture.window.WindowGestureAttacher
import app.logging.ViewRootLogger
import app.screenshot.metrics.FrameMetricsCollector
import app.sdk.lib.core.util.log.Logger
import app.storage.file.ReflectionUtils
import app.util.FeatureFlags
import com.smartlook.sdk.smartlook.util.annotation.LogAspect

/**
 * Attaches touch tracking to activity windows and popups, and hands what it detects to the
 * session.
 */
object TouchTracker {

    private const val TAG = "TouchTracker"

    /**
     * Logged under the PRIVATE aspect, so this line appears only when PRIVATE is chosen as a debug
     * aspect; the gesture is forwarded either way.
     */
    private val multitouchCallback = object : GestureAttacher.MultitouchCallback {
        override fun onMultitouch(componentName: String, gesture: Multitouch) {
            Logger.log(LogAspect.PRIVATE, TAG, "Multitouch in $componentName")
            AppComponents.sessionHandler().trackMultitouch(gesture)
        }
    }

    /**
     * Each of the three overloads routes its event type to the matching track method of the
     * session handler.
     */
    private val gestureCallback = object : GestureAttacher.GestureCallback {
        override fun onGesture(selectorEvent: SelectorEvent) =
            AppComponents.sessionHandler().trackSelectorClick(selectorEvent)

        override fun onGesture(gesture: Gesture) =
            AppComponents.sessionHandler().trackGesture(gesture)

        override fun onGesture(rageClick: RageClick) =
            AppComponents.sessionHandler().trackRageClick(rageClick)
    }

    /**
     * FeatureFlags.isEnabled for frame metrics is true only when the server has not switched
     * recording off and setup asked for experimental features, so without setExperimental(true) no
     * window is tracked.
     */
    private val attachmentCallback = object : GestureAttacher.AttachmentCallback() {
        override fun onAttached(window: Window) {
            if (frameMetricsOn()) FrameMetricsCollector.startTrackingWindows(listOf(window))
        }

        override fun onDetached(window: Window) {
            if (frameMetricsOn()) FrameMetricsCollector.stopTrackingWindow(window)
        }

        private fun frameMetricsOn() = FeatureFlags.isEnabled(SdkConstants.frameMetricsFeature())
    }

    /**
     * Tracks the touches of the activity's window.
     * @return one of GestureAttacher's SETUP_RESULT_* codes
     */
    fun attach(activity: Activity): Int =
        WindowGestureAttacher(activity.window, activity.window.decorView)
            .attach(multitouchCallback, gestureCallback, attachmentCallback)

    /**
     * Tracks the touches of the popup windows among the view roots; other roots are skipped.
     */
    fun attachPopups(viewRoots: List<ViewRootLogger.ViewRoot>) {
        // Each root is checked on its own, so a root whose popup cannot be read is skipped and the
        // rest are still attached.
        viewRoots.forEach { root ->
            popupOf(root)?.let { popup ->
                PopupGestureAttacher(popup, root.view)
                    .attach(multitouchCallback, gestureCallback, attachmentCallback)
            }
        }
    }

    // A popup's root view is PopupWindow's inner decor view class, which refers to its PopupWindow
    private fun popupOf(root: ViewRootLogger.ViewRoot): PopupWindow? =
        if (root.view.javaClass.enclosingClass == PopupWindow::class.java) {
            try {
                // "this$0" is the inner decor view's hidden reference to its enclosing
                // PopupWindow; getField searches the view's class and then each superclass for it.
                ReflectionUtils.getField("this\$0", root.view) as? PopupWindow
            } catch (e: Exception) {
                // A missing or inaccessible field yields null, and so does a value that is not a
                // PopupWindow (through as?), so the root is skipped.
                null
            }
        } else null
}
