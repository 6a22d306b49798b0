/*
 * Passes each Window.Callback call it overrides straight to a wrapped callback, so subclasses can
 * override only the calls they want to observe and defer the rest with super. With no wrapped
 * callback, Boolean calls return false, calls returning a view or action mode return null, and the
 * others do nothing. Of the overridden calls, only touch dispatch catches exceptions thrown by the
 * wrapped callback rather than letting them propagate.
 */
package app.gesture.window

import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

/**
 * The wrapped callback is nullable because a window's callback may be unset, and every forwarding
 * call then falls back to a default.
 */
abstract class WindowCallbackDelegate(val delegate: Window.Callback?) :
    Window.Callback {

    private fun retryDispatchTouch(event: MotionEvent) = try {
        Thread.sleep(150)
        delegate?.dispatchTouchEvent(event) ?: false
    } catch (t: InterruptedException) {
        false
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        delegate?.dispatchGenericMotionEvent(event) ?: false

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        delegate?.dispatchKeyEvent(event) ?: false

    override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean =
        delegate?.dispatchKeyShortcutEvent(event) ?: false


    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent): Boolean =
        delegate?.dispatchPopulateAccessibilityEvent(event) ?: false

    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        try {
            delegate?.dispatchTouchEvent(event) ?: false
        } catch (t: Exception) {
            // Retry once after a short delay if the wrapped callback throws.
            retryDispatchTouch(event)
        }

    override fun dispatchTrackballEvent(event: MotionEvent): Boolean =
        delegate?.dispatchTrackballEvent(event) ?: false

    override fun onActionModeFinished(mode: ActionMode) {
        delegate?.onActionModeFinished(mode)

    }

    override fun onActionModeStarted(mode: ActionMode) {
        delegate?.onActionModeStarted(mode)
    }

    override fun onAttachedToWindow() {
        delegate?.onAttachedToWindow()
    }

    override fun onContentChanged() {
        delegate?.onContentChanged()
    }

    /**
     * With no wrapped callback this returns false, which tells the window not to show the panel
     * menu.
     */
    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean =
        delegate?.onCreatePanelMenu(featureId, menu) ?: false

    override fun onCreatePanelView(featureId: Int): View? =
        delegate?.onCreatePanelView(featureId)


    override fun onDetachedFromWindow() {
        delegate?.onDetachedFromWindow()
    }

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean =
        delegate?.onMenuItemSelected(featureId, item) ?: false


    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean =
        delegate?.onMenuOpened(featureId, menu) ?: false

    override fun onPanelClosed(featureId: Int, menu: Menu) {
        delegate?.onPanelClosed(featureId, menu)
    }

    /**
     * false here, when nothing is wrapped, likewise keeps the panel from being displayed.
     */
    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean =
        delegate?.onPreparePanel(featureId, view, menu) ?: false


    /**
     * false reports that no search was started.
     */
    override fun onSearchRequested(): Boolean =
        delegate?.onSearchRequested() ?: false

    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams) {
        delegate?.onWindowAttributesChanged(attrs)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        delegate?.onWindowFocusChanged(hasFocus)
    }

    /**
     * null lets the system start its own action mode instead of one supplied by the wrapped
     * callback.
     */
    override fun onWindowStartingActionMode(callback: ActionMode.Callback): ActionMode? =
        delegate?.onWindowStartingActionMode(callback)


    override fun onSearchRequested(searchEvent: SearchEvent): Boolean =
        delegate?.onSearchRequested(searchEvent) ?: false

    override fun onWindowStartingActionMode(callback: ActionMode.Callback, type: Int): ActionMode? =
        delegate?.onWindowStartingActionMode(callback, type)

}
