package app.sdk.lib.core.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.config.SdkState.SessionProvider
import app.config.services.AppComponents
import app.device.DisplayInfo
import app.storage.file.ReflectionUtils
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewState
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Follows the app's activities and configuration changes and feeds them to the session: a
 * started activity starts the session if none runs (and recording, when automatic recording is on),
 * the fragments of a FragmentActivity become view events, and rotations become orientation events.
 */
object ActivityTracker {

    private var activityRef: WeakReference<Activity>? = null

    private var registered = false

    private val sessionHandler get() = AppComponents.sessionHandler()

    // The FragmentActivities whose fragments are followed already
    private val fragmentActivities = WeakHashMap<FragmentActivity, Unit>()

    /** The activity last started or resumed, while it is not destroyed; else the one the framework has resumed. */
    fun currentActivity(): Activity? = activityRef?.get() ?: resumedActivity()

    // The framework's ActivityThread keeps a record of each of the app's activities with its paused flag
    @SuppressLint("PrivateApi")
    private fun resumedActivity(): Activity? = try {
        val thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null)
        (ReflectionUtils.getField("mActivities", thread!!) as Map<*, *>).values
            .firstOrNull { ReflectionUtils.getField("paused", it!!) == false }
            ?.let { ReflectionUtils.getField("activity", it) as Activity? }
    } catch (e: Exception) {
        null
    }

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
            AppComponents.viewRecorder().takeIf { SessionProvider.recordingEnabled }?.resume()
            if (activity is FragmentActivity && fragmentActivities.put(activity, Unit) == null) {
                activity.supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentCallbacks, true)
            }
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

    private val fragmentCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentStarted(fm: FragmentManager, f: Fragment) =
            sessionHandler.trackFragmentState(f, ViewState.START, false)

        override fun onFragmentStopped(fm: FragmentManager, f: Fragment) =
            sessionHandler.trackFragmentState(f, ViewState.STOP, false)
    }
}
