package app.sdk.lib.core.util

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.os.Bundle
import app.config.services.AppComponents
import app.device.DisplayInfo
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewState
import java.lang.ref.WeakReference

/**
 * Follows the app's activities and configuration changes and feeds them to the session: a
 * started activity starts the session if none runs, and rotations become orientation events.
 */
object ActivityTracker {

    private var activityRef: WeakReference<Activity>? = null

    private var registered = false

    private val sessionHandler get() = AppComponents.sessionHandler()

    /** The activity last started or resumed, while it is not destroyed. */
    fun currentActivity(): Activity? = activityRef?.get()

    /** Registers the callbacks with the app once; later calls do nothing. */
    fun register(application: Application) {
        if (registered) return
        registered = true
        application.registerActivityLifecycleCallbacks(callbacks)
        application.registerComponentCallbacks(callbacks)
    }

    private val callbacks = object : Application.ActivityLifecycleCallbacks, ComponentCallbacks {

        override fun onActivityStarted(activity: Activity) {
            activityRef = WeakReference(activity)
            if (!sessionHandler.hasSession()) sessionHandler.startSession()
            // The session records the activity's START view event with the connection, modes
            // and orientation (the same rule as trackActivityState, so it is not tracked twice)
            sessionHandler.onActivityStarted(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            activityRef = WeakReference(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            sessionHandler.trackActivityState(activity, ViewState.STOP, false)
            sessionHandler.onActivityStopped(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (activityRef?.get() == activity) activityRef = null
        }

        override fun onConfigurationChanged(newConfig: Configuration) {
            currentActivity()?.let { sessionHandler.onActivityChanged(it, DisplayInfo.DeviceMetrics.orientation()) }
        }

        // Nothing of these is recorded
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityPaused(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onLowMemory() = Unit
    }
}
