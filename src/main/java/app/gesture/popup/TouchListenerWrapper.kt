/*
 * Wraps a popup's existing touch interceptor so each touch event goes to a multitouch detector
 * first and then to the original listener, whose result is returned.
 */
package app.gesture.popup

import app.gesture.GestureAttacher
import app.touch.MultitouchDetector
import app.touch.TouchGestureHandler
import android.view.MotionEvent
import android.view.View
import java.lang.ref.WeakReference

class TouchListenerWrapper(
    private val listener : View.OnTouchListener?,
    multitouchCallback : GestureAttacher.MultitouchCallback,
    gestureCallback : GestureAttacher.GestureCallback,
    anchor : WeakReference<View>?
) : View.OnTouchListener {

    private val detector = MultitouchDetector(
        TouchGestureHandler(anchor, multitouchCallback, gestureCallback)
    )

    override fun onTouch(
        v: View,
        event: MotionEvent,
    ): Boolean {
        detector.process(event)
        // With no original interceptor the result is false, so the event is left unconsumed.
        return listener?.onTouch(v, event)
            ?: false
    }
}
