package app.gesture

import android.view.Window
import app.event.Gesture
import app.event.Multitouch
import app.event.RageClick
import app.event.SelectorEvent

/**
 * Installs touch tracking on a host, such as a window or a popup. Subclasses return one of the
 * SETUP_RESULT_* codes below.
 */
abstract class GestureAttacher {
    /**
     * Attach the following event callbacks to the respective host.
     *
     * MultitouchCallback receives multitouch events.
     * GestureCallback receives selector events, gestures and rage clicks.
     *
     * AttachmentCallback will be called when the host is attached to and detached from a window.
     *
     * @param multitouchCallback object that can receive multitouch events
     * @param gestureCallback object that can receive non multitouch gesture events
     * @param attachmentCallback notified when the host is attached/detached
     * @return SETUP_RESULT_SUCCESS, SETUP_RESULT_ALREADY_SETUP or SETUP_RESULT_FAILED
     */
    abstract fun attach(
        multitouchCallback: MultitouchCallback,
        gestureCallback: GestureCallback,
        attachmentCallback: AttachmentCallback,
    ): Int

    interface MultitouchCallback {
        fun onMultitouch(componentName: String, gesture: Multitouch)
    }

    interface GestureCallback {
        fun onGesture(selectorEvent: SelectorEvent)
        fun onGesture(gesture: Gesture)
        fun onGesture(rageClick: RageClick)
    }

    /**
     * An abstract class with empty default bodies, so a subclass overrides only the events it
     * needs.
     */
    abstract class AttachmentCallback {
        open fun onAttached(window: Window) {}
        open fun onDetached(window: Window) {}
    }

    companion object {
        const val SETUP_RESULT_SUCCESS = 0
        /**
         * An earlier attach is still installed on the host. The callbacks passed to the later call
         * are not used.
         */
        const val SETUP_RESULT_ALREADY_SETUP = 1
        const val SETUP_RESULT_FAILED = 2
    }
}
