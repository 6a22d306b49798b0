package app.screenshot.metrics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.core.SdkConstants
import app.sdk.lib.core.util.ActivityTracker
import app.storage.file.ContextExtractorUtil
import app.util.FeatureFlags

/**
 * Gathers the app's frame metrics: FrameMetricsCollector follows the resumed activity, from the
 * current one at start to each one resumed later.
 */
class PerformanceMonitor {

    private var started = false

    fun start() {
        if (started || !FeatureFlags.isEnabled(SdkConstants.frameMetricsFeature())) return
        started = true
        ActivityTracker.currentActivity()?.let(FrameMetricsCollector::startTrackingActivity)
        (ContextExtractorUtil.appContext() as Application).registerActivityLifecycleCallbacks(ResumedActivityFollower)
    }

    /** The collector tracks each activity between its resume and its pause. */
    private object ResumedActivityFollower : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) = FrameMetricsCollector.startTrackingActivity(activity)
        override fun onActivityPaused(activity: Activity) = FrameMetricsCollector.stopTrackingActivity(activity)
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivityStopped(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) = Unit
    }
}
