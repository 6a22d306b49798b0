/*
 * Feeds made-up frame timings to the windows of resumed activities and reads them back from
 * FrameMetricsCollector once the performance monitor has started. takeSnapshot returns the frames
 * gathered so far and clears them, so each check counts only its own frames. Collection needs the
 * experimental flag and follows each activity from resume to its own pause.
 */
package app.screenshot.metrics

import android.app.Activity
import android.os.Looper
import android.view.FrameMetrics
import app.config.SdkState.SessionProvider
import app.touch.TouchTracker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.FrameMetricsBuilder

@RunWith(RobolectricTestRunner::class)
class FrameMetricsTest {

    // The builder makes the frame's total from its stages.
    private fun frame(drawMs: Long, commandIssueMs: Long) = FrameMetricsBuilder()
        .setMetric(FrameMetrics.DRAW_DURATION, drawMs * 1_000_000)
        .setMetric(FrameMetrics.COMMAND_ISSUE_DURATION, commandIssueMs * 1_000_000)
        .build()

    @Test
    fun framesOfTheResumedActivityGiveTheirCountsAndAverages() {
        SessionProvider.setExperimental(true)
        // The monitor is started after the flag is set, in every test.
        PerformanceMonitor().start()
        val window = Robolectric.buildActivity(Activity::class.java).setup().get().window

        shadowOf(window).reportOnFrameMetricsAvailable(frame(2, 8))
        shadowOf(window).reportOnFrameMetricsAvailable(frame(6, 24))
        shadowOf(Looper.getMainLooper()).idle()
        val stats = FrameMetricsCollector.takeSnapshot()

        // Frames of 2+8 and 6+24 ms have totals of 10 and 30, which add to 40; render averages 20,
        // draw 4 and GPU 16. Only one of the two is jank, so 50%.
        assertEquals(2, stats.frameCount)
        assertEquals(1, stats.jankCount())
        assertEquals(50f, stats.jankPercent, 0.01f)
        assertEquals(20f, stats.renderDuration, 0.01f)
        assertEquals(4f, stats.drawDuration, 0.01f)
        assertEquals(16f, stats.gpuDuration, 0.01f)
        assertEquals(40f, stats.totalTime(), 0.01f)
        // After the snapshot there are no frames: 0, not NaN.
        assertEquals(0f, FrameMetricsCollector.buildMetrics().totalTime())
    }

    @Test
    fun eachResumedActivityIsTrackedUntilItsOwnPause() {
        SessionProvider.setExperimental(true)
        PerformanceMonitor().start()
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        // Reports one 10 ms frame on the controller's window, runs the looper so it is delivered,
        // and returns the count, clearing the collector.
        val frames = { controller: ActivityController<Activity> ->
            shadowOf(controller.get().window).reportOnFrameMetricsAvailable(frame(2, 8))
            shadowOf(Looper.getMainLooper()).idle()
            FrameMetricsCollector.takeSnapshot().frameCount
        }
        // The first activity is paused before its frame, so that frame is not counted; the second,
        // still resumed, is counted.
        first.pause()
        assertEquals(0, frames(first))
        assertEquals(1, frames(second))
        second.pause()
        assertEquals(0, frames(second))
    }

    @Test
    fun withoutTheExperimentalFlagNoFramesAreCollected() {
        SessionProvider.setExperimental(false)
        PerformanceMonitor().start()
        // touch tracking is attached before the window is, as for a screen the recorder sees first
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        TouchTracker.attach(controller.get())
        val window = controller.start().resume().visible().get().window

        shadowOf(window).reportOnFrameMetricsAvailable(frame(2, 8))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(0, FrameMetricsCollector.takeSnapshot().frameCount)
    }
}
