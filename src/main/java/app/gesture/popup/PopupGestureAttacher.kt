package app.gesture.popup

import app.gesture.GestureAttacher
import app.storage.file.ReflectionUtils
import android.view.View
import android.widget.PopupWindow
import java.lang.ref.WeakReference

class PopupGestureAttacher(
    private val popupWindow : PopupWindow,
    private val anchorView : View?,
) : GestureAttacher() {

    override fun attach(
        multitouchCallback: MultitouchCallback,
        gestureCallback: GestureCallback,
        attachmentCallback: AttachmentCallback
    ): Int {
        // PopupWindow has a private reference to current interceptor
        // and it doesn't allow for chaining them.
        // so we need to get the current one to set a wrapper with ours strapped on and dispatch to the original.
        val currentListener = try {
            // Any failure here, such as a missing field or a value that is not an OnTouchListener,
            // aborts with SETUP_RESULT_FAILED and leaves the interceptor untouched.
            currentListener()
        } catch (e: Exception) {
            return SETUP_RESULT_FAILED
        }
        // Wrapping a wrapper would run detection twice per event.
        if (currentListener is TouchListenerWrapper)
            return SETUP_RESULT_ALREADY_SETUP

        installListener(
            TouchListenerWrapper(
                currentListener,
                multitouchCallback,
                gestureCallback,
                anchorView?.let {
                    // Held weakly so that the wrapper, which the popup keeps, does not keep the
                    // anchor view reachable.
                    WeakReference(it)
                }
            )
        )
        return SETUP_RESULT_SUCCESS
    }

    private fun installListener(listener: View.OnTouchListener?) {
        popupWindow.setTouchInterceptor(listener)
    }

    private fun currentListener() =
        ReflectionUtils.getField("mTouchInterceptor", popupWindow) as View.OnTouchListener?
}
