/*
 * Checks that setting the SDK up after an activity is already showing still follows that screen. A
 * tap on the pre-shown button must appear as a selector, the activity as one started view, and a
 * reported frame as a positive app frame time.
 */
package app.sdk.lib.core.util

import android.app.Activity
import android.view.FrameMetrics
import com.smartlook.sdk.smartlook.Smartlook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.FrameMetricsBuilder
import testutil.TestSdk
import testutil.TestSdk.list

@RunWith(RobolectricTestRunner::class)
class ActivityTrackerTest {

    @Test
    fun setupFromAScreenAlreadyShownFollowsThatScreen() {
        val server = TestSdk.startServer()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val button = TestSdk.showButton(activity)
        // Setup comes after the button is on screen, which is the case under test.
        Smartlook.setupWithOptions(Smartlook.SetupOptionsBuilder("key").setExperimental(true).build())

        TestSdk.tap(activity, button)
        // The draw duration is in nanoseconds, so 30_000_000 is 30 ms, enough to make
        // app_frame_time positive.
        shadowOf(activity.window).reportOnFrameMetricsAvailable(
            FrameMetricsBuilder().setMetric(FrameMetrics.DRAW_DURATION, 30_000_000).build()
        )
        // One idle pass runs the posted main-looper work, so the tap and frame are handled before
        // the record is closed.
        TestSdk.awaitUntil { true }

        val record = TestSdk.closeAndRead()
        assertEquals(listOf(Activity::class.java.name), record.list("views", "vc_class_name"))
        assertEquals(listOf("start"), record.list("views", "state"))
        assertEquals(listOf("button1"), record.list("selectors", "selector"))
        assertTrue(record.getDouble("app_frame_time") > 0)
        server.stop()
    }
}
