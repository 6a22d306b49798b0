/*
 * Sits in front of a window's own callback. Touch events go to a multitouch detector before being
 * passed on, and attach and detach notifications reach the attachment callback before the wrapped
 * callback. The window is held weakly, so those notifications are skipped once it is no longer
 * reachable.
 */
package app.gesture.window

import app.gesture.GestureAttacher
import app.touch.MultitouchDetector
import app.touch.TouchGestureHandler
import android.view.MotionEvent
import android.view.View
import android.view.Window
import java.lang.ref.WeakReference

internal class TouchTrackingWindowCallback(
    callback: Window.Callback,
    multitouchCallback: GestureAttacher.MultitouchCallback,
    gestureCallback: GestureAttacher.GestureCallback,
    private val attachmentCallback: GestureAttacher.AttachmentCallback,
    private val weakWindow : WeakReference<Window>,
    anchorView : WeakReference<View>?
) : WindowCallbackDelegate(callback) {

    private val detector = MultitouchDetector(
        TouchGestureHandler(anchorView, multitouchCallback, gestureCallback)
    )

    /**
     * Detection runs first, so the detector sees each event before the wrapped callback can
     * consume it or throw.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        try {
            detector.process(event)
        } catch (ignore: Exception) {
            // Detection errors must not stop the event from being dispatched.
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onAttachedToWindow() {
        weakWindow.get()?.let {
            attachmentCallback.onAttached(it)
        }
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        // The detector is reset before detachment is reported, and before the wrapped callback is
        // told.
        detector.reset()
        weakWindow.get()?.let {
            attachmentCallback.onDetached(it)
        }
        super.onDetachedFromWindow()
    }

}
