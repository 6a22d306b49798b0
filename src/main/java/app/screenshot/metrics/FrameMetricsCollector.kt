/*
 * Collects per-frame rendering timings from Android windows and turns them into averaged
 * FrameStats. Windows are registered through the activity or window-list entry points, and each
 * gets the shared FrameListener on API 24 and up. Every delivered frame adds its durations to the
 * object-wide counters and refreshes that window's start time. takeSnapshot reads the totals and
 * then clears them, so each snapshot covers only the frames since the previous one. Both maps hold
 * their Window keys weakly, so an entry goes away once its window is garbage collected.
 */
package app.screenshot.metrics

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.FrameMetrics
import android.view.Window
import app.core.SdkConstants
import app.rendering.stats.FrameStats
import app.util.FeatureFlags
import java.util.WeakHashMap

internal object FrameMetricsCollector {
    /**
     * These counters are shared by all tracked windows, so one snapshot mixes the frames of every
     * window.
     */
    private var frameCount = 0
    private var jankCount = 0
    private var totalFrameTime = 0f
    private var totalMeasureTime = 0f
    private var totalDrawTime = 0f
    private var totalCommandIssueTime = 0f
    private var totalAnimationTime = 0f

    // Maps to track listeners and start times
    private val listeners = WeakHashMap<Window, Window.OnFrameMetricsAvailableListener>()
    /**
     * Holds, for each window, the epoch milliseconds of its registration or of its last delivered
     * frame.
     */
    private val startTimes = WeakHashMap<Window, Long>()

    fun startTrackingActivity(activity: Activity) {
        // Frame metrics listeners need API 24 (N), and the feature flag must also be on;
        // stopTrackingActivity checks the same pair.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && FeatureFlags.isEnabled(SdkConstants.frameMetricsFeature())) {
            val listener = getListener()

            val window = activity.window
            recordStartTime(window)
            try {
                // Handler() posts callbacks on the calling thread's Looper. If registration
                // throws, the window is not stored in listeners, but the start time recorded above
                // stays.
                activity.window.addOnFrameMetricsAvailableListener(listener, Handler())
                listeners.put(activity.window, listener)
            } catch (e: Exception) {
            }

        }
    }

    fun stopTrackingActivity(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && FeatureFlags.isEnabled(SdkConstants.frameMetricsFeature())) {
            // The entry is removed first, so a second call finds no listener and skips
            // unregistering.
            val listener = listeners.remove(activity.window)
            if (listener != null) {
                try {
                    activity.window.removeOnFrameMetricsAvailableListener(listener)
                } catch (e: Exception) {
                }
            }
            startTimes.remove(activity.window)
        }
    }

    /**
     * Starts tracking frame metrics for the windows that are not tracked yet
     * @param windows objects to check; only Window instances are tracked
     */
    fun startTrackingWindows(windows: List<Any>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val windowList = windows.mapNotNull { if(it is Window) it else null }

            // Skip windows that already have a listener
            val untrackedWindowList = windowList
                .filter { w -> listeners.get(w) == null }

            // Add listeners to windows and store start times
            untrackedWindowList.forEach { w ->
                addListener(w)
            }
        }
    }

    private fun addListener(window: Window) {
        val listener = getListener()

        recordStartTime(window)
        try {
            // Callbacks run on the main looper whatever thread calls this, and no feature flag is
            // checked on this path.
            window.addOnFrameMetricsAvailableListener(listener, Handler(Looper.getMainLooper()))
            listeners.put(window, listener)
        } catch (e: Exception) {

        }
    }

    /**
     * Stops tracking frame metrics for a window
     * @param window window to stop tracking
     */
    fun stopTrackingWindow(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val listener = listeners.remove(window) ?: return

            try {
                window.removeOnFrameMetricsAvailableListener(listener)
            } catch (e: Exception) {
            }
        }
    }

    private fun getListener(): Window.OnFrameMetricsAvailableListener {
        return FrameListener
    }

    /**
     * One stateless instance serves every window, so listeners maps each key to this same value.
     */
    private object FrameListener : Window.OnFrameMetricsAvailableListener {
        override fun onFrameMetricsAvailable(
            window: Window,
            frameMetrics: FrameMetrics,
            dropCount: Int
        ) {
            // The listener works on a copy of the delivered metrics, then restamps the window, so
            // getStartTime reports when the latest frame arrived.
            recordFrame(FrameMetrics(frameMetrics))
            recordStartTime(window)
        }

    }

    /**
     * Returns null for a null window or for a window with no recorded time.
     */
    fun getStartTime(window: Window?): Long? {
        if (window == null) return null
        return startTimes.get(window)
    }

    private fun recordStartTime(window: Window) {
        startTimes.put(window, System.currentTimeMillis())
    }

    /**
     * Building before resetting matters: in the reverse order the snapshot would always be all
     * zeros.
     */
    fun takeSnapshot(): FrameStats {
        val metrics = buildMetrics()
        reset()
        return metrics
    }

    fun buildMetrics(): FrameStats {
        // With no frames the averages are 0
        val frames = maxOf(frameCount, 1).toFloat()
        return FrameStats(
            frameCount = frameCount,
            jankyFrames = jankCount,
            jankPercent = (jankCount.toFloat() / frames) * 100,
            renderDuration = totalFrameTime / frames,
            layoutDuration = totalMeasureTime / frames,
            drawDuration = totalDrawTime / frames,
            gpuDuration = totalCommandIssueTime / frames,
            animationDuration = totalAnimationTime / frames,
        )
    }

    fun reset() {
        frameCount = 0
        jankCount = 0
        totalFrameTime = 0f
        totalMeasureTime = 0f
        totalDrawTime = 0f
        totalCommandIssueTime = 0f
        totalAnimationTime = 0f
    }

    private fun recordFrame(frameMetrics: FrameMetrics) {
        frameCount++
        val timeMs = frameMetrics.metricMillis(FrameMetrics.TOTAL_DURATION)
        // Frames longer than 17 ms count as jank
        if (timeMs > 17) {
            // E.g. a TOTAL_DURATION of 18,000,000 ns is 18 ms and counts as jank, while exactly 17
            // ms does not.
            jankCount++
        }

        totalFrameTime += timeMs
        totalMeasureTime += frameMetrics.metricMillis(FrameMetrics.LAYOUT_MEASURE_DURATION)
        totalDrawTime += frameMetrics.metricMillis(FrameMetrics.DRAW_DURATION)
        totalCommandIssueTime += frameMetrics.metricMillis(FrameMetrics.COMMAND_ISSUE_DURATION)
        totalAnimationTime += frameMetrics.metricMillis(FrameMetrics.ANIMATION_DURATION)
    }

    private fun FrameMetrics.metricMillis(metric: Int): Float {
        // getMetric reports durations in nanoseconds, and scaling by 1E-6 gives milliseconds, e.g.
        // 2,500,000 becomes 2.5.
        return (getMetric(metric) * 1E-6).toFloat()
    }
}
