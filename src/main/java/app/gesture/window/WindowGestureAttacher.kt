/*
 * Installs touch tracking on a window by replacing its callback with a wrapper around the current
 * one, so the window's own handling still runs after tracking.
 */
package app.gesture.window

import app.gesture.GestureAttacher
import android.view.View
import android.view.Window
import java.lang.ref.WeakReference

class WindowGestureAttacher(
    private val window: Window,
    private val anchorView : View?
) : GestureAttacher() {

    override fun attach(
        multitouchCallback: MultitouchCallback,
        gestureCallback: GestureCallback,
        attachmentCallback: AttachmentCallback
    ) : Int {
        val localCallback = window.callback
        // If the outermost callback is already the wrapper, this window was set up before, and
        // wrapping again would feed each event to two detectors.
        if (localCallback is TouchTrackingWindowCallback)
            return SETUP_RESULT_ALREADY_SETUP
        else
            window.callback = TouchTrackingWindowCallback(
                localCallback,
                multitouchCallback,
                gestureCallback,
                attachmentCallback,
                WeakReference(window),
                anchorView?.let {
                    WeakReference(it)
                })
        return SETUP_RESULT_SUCCESS
    }

}
