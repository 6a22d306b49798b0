/*
 * Drives touches into the SDK's touch tracking and checks what it records. Events are built by at
 * and send, which keep a running time so each event is later than the last. They are delivered
 * through the window callback, a view's dispatchTouchEvent or straight into a detector. The first
 * test checks that window and popup taps, a drag and a rage click land in the closed session
 * record. The second checks that after attach the window still reaches the activity and that
 * frames are counted once and stop after destroy. The third checks how many taps make a rage
 * click.
 */
package app.touch

import android.app.Activity
import android.os.Looper
import android.view.ActionMode
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.MotionEvent.*
import android.view.SearchEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import app.config.SdkState.SessionProvider
import app.event.Gesture
import app.event.Multitouch
import app.event.RageClick
import app.event.SelectorEvent
import app.gesture.GestureAttacher
import app.gesture.GestureAttacher.Companion.SETUP_RESULT_ALREADY_SETUP
import app.gesture.GestureAttacher.Companion.SETUP_RESULT_SUCCESS
import app.logging.ViewRootLogger
import app.screenshot.metrics.FrameMetricsCollector
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.FrameMetricsBuilder
import testutil.TestSdk
import testutil.TestSdk.list

@RunWith(RobolectricTestRunner::class)
class TouchTrackingTest {

    /**
     * Counts what reaches the activity through its window: touches, search requests and the type
     * of the last action mode requested.
     */
    class CountingActivity : Activity() {
        var touches = 0
        var searches = 0
        var actionModeType = -1
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean { touches++; return super.dispatchTouchEvent(ev) }
        override fun onSearchRequested(searchEvent: SearchEvent?): Boolean { searches++; return true }
        override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
            actionModeType = type
            return null
        }
    }

    /**
     * Event clock in ms, advanced by every send; the rage-click test depends on these gaps.
     */
    private var time = 0L

    // A point 5 px into the view, on screen
    private fun at(view: View) = IntArray(2).also(view::getLocationOnScreen).map { it + 5f }

    // Sends an event at screen point (x, y), in root's own coordinates
    private fun send(root: View, action: Int, x: Float, y: Float, dt: Long, to: (MotionEvent) -> Any = root::dispatchTouchEvent) {
        // Adds dt before building the event, so down and up times always increase.
        time += dt
        // obtain takes screen coordinates, and offsetLocation turns them into root's. For example,
        // root at screen (0, 50) gives at(root) = (5, 55), and screen y 100 becomes 100 + 5 − 55 =
        // 50.
        to(MotionEvent.obtain(0, time, action, x, y, 0).apply { offsetLocation(5 - at(root)[0], 5 - at(root)[1]) })
    }

    private fun tap(root: View, target: View, to: (MotionEvent) -> Any = root::dispatchTouchEvent) =
        listOf(ACTION_DOWN, ACTION_UP).forEach { send(root, it, at(target)[0], at(target)[1], 125, to) }

    @Test
    fun windowAndPopupTouchesEndUpInTheSessionRecord() {
        val server = TestSdk.startServer()
        val activity = Robolectric.buildActivity(CountingActivity::class.java).setup().get()
        val button = Button(activity).apply { id = android.R.id.button1 }
        activity.setContentView(FrameLayout(activity).apply { addView(button, 100, 60) })
        // Idling runs layout so getLocationOnScreen returns the button's laid-out position.
        TestSdk.awaitUntil { true }
        // The second attach reports SETUP_RESULT_ALREADY_SETUP, so attaching twice does not
        // install tracking twice.
        assertEquals(SETUP_RESULT_SUCCESS, TouchTracker.attach(activity))
        assertEquals(SETUP_RESULT_ALREADY_SETUP, TouchTracker.attach(activity))
        TestSdk.setUp(activity)

        val decor = activity.window.decorView
        // Touches enter through the window callback, the path the system uses, not directly into
        // the view.
        val window = activity.window.callback::dispatchTouchEvent
        tap(decor, button, window)
        // A drag at x 150 from y 400 through 300 to 150, 99 ms per step; the recorded gesture's
        // start and end y are checked below.
        listOf(ACTION_DOWN to 400f, ACTION_MOVE to 300f, ACTION_UP to 150f).forEach { send(decor, it.first, 150f, it.second, 99, window) }
        // Three more quick taps on the button make the rage click and, with the first tap, four
        // button1 selectors.
        repeat(3) { tap(decor, button, window) }
        val label = TextView(activity).apply { id = android.R.id.text1 }
        PopupWindow(label, 200, 100).showAtLocation(decor, Gravity.BOTTOM, 0, 0)
        TestSdk.awaitUntil { true }
        // The popup has its own view root, so it is attached separately from the activity window.
        TouchTracker.attachPopups(ViewRootLogger().viewRoots())
        // Dispatched on the popup's root view, so these events do not pass through the activity.
        tap(label.rootView, label)

        val record = TestSdk.closeAndRead()
        assertEquals(listOf("button1", "button1", "button1", "button1", "text1"), record.list("selectors", "selector"))
        assertEquals(6, record.getJSONArray("multitouches").length())
        // Each gesture's start and end are JSON strings, parsed here to read y.
        assertEquals(listOf("400", "150"), listOf("start", "end").map { record.list("gestures", it).single().let(::JSONObject).getString("y") })
        assertEquals(listOf(CountingActivity::class.java.name), record.list("rage_clicks", "vc_class_name"))
        // 2 tap events, 3 drag events and 6 rage-tap events went through the window; the popup tap
        // is not counted.
        assertEquals(11, activity.touches)
        server.stop()
    }

    @Test
    fun theTrackedWindowStillServesItsActivityAndCountsEachFrameOnce() {
        // Experimental mode is on for this test only and is switched off at the end.
        SessionProvider.setExperimental(true)
        val controller = Robolectric.buildActivity(CountingActivity::class.java).create()
        val activity = controller.get()
        // Attached between create and start, so the lifecycle steps that follow run with the
        // tracker in place.
        TouchTracker.attach(activity)
        val window = controller.start().resume().visible().get().window
        // as the window asks on the search key
        assertTrue(window.callback.onSearchRequested(SearchEvent(null)))
        assertEquals(1, activity.searches)
        // The request goes from the view to the window callback; the activity seeing TYPE_FLOATING
        // shows the type is passed on unchanged.
        Button(activity).also(activity::setContentView).startActionMode(object : ActionMode.Callback2() {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu) = true
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
            override fun onDestroyActionMode(mode: ActionMode) {}
        }, ActionMode.TYPE_FLOATING)
        assertEquals(ActionMode.TYPE_FLOATING, activity.actionModeType)

        // attached again, as after a window's re-attach; detached when the activity is destroyed
        FrameMetricsCollector.startTrackingWindows(listOf(window))
        // Each call reports one frame, runs the main looper so the report is delivered, and
        // returns the snapshot's frame count.
        val frames = {
            shadowOf(window).reportOnFrameMetricsAvailable(FrameMetricsBuilder().build())
            shadowOf(Looper.getMainLooper()).idle()
            FrameMetricsCollector.takeSnapshot().frameCount
        }
        // One frame counts once, although the window was attached both by the tracker and just
        // above.
        assertEquals(1, frames())
        controller.pause().stop().destroy()
        // After destroy the window is no longer tracked, so a new frame adds nothing.
        assertEquals(0, frames())
        SessionProvider.setExperimental(false)
    }

    @Test
    fun rageClickIsThreeQuickTapsOnOneSpotOncePerBurst() {
        var rageClicks = 0
        // The gesture callback counts only rage clicks; the other callbacks ignore their input.
        val detector = MultitouchDetector(TouchGestureHandler(null, object : GestureAttacher.MultitouchCallback {
            override fun onMultitouch(componentName: String, gesture: Multitouch) {}
        }, object : GestureAttacher.GestureCallback {
            override fun onGesture(selectorEvent: SelectorEvent) {}
            override fun onGesture(gesture: Gesture) {}
            override fun onGesture(rageClick: RageClick) { rageClicks++ }
        }))
        val view = View(RuntimeEnvironment.getApplication())
        // A tap is a DOWN after gap ms and an UP 50 ms later at (x, 9), so with gap 200 taps start
        // 250 ms apart.
        val taps = { gap: Long, xs: List<Float> -> xs.forEach { send(view, ACTION_DOWN, it, 9f, gap, detector::process); send(view, ACTION_UP, it, 9f, 50, detector::process) } }
        taps(200, listOf(10f, 10f, 300f))   // the third tap is elsewhere
        taps(600, listOf(300f, 300f, 300f)) // too slow
        assertEquals(0, rageClicks)
        // Five quick taps on one spot give one rage click, not one for each run of three.
        taps(200, List(5) { 300f })
        assertEquals(1, rageClicks)
    }
}
