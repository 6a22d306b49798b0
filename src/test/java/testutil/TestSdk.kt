package testutil

import android.app.Activity
import android.os.Looper
import app.sdk.lib.core.config.EnvironmentConfig
import com.smartlook.sdk.smartlook.Smartlook
import org.robolectric.Shadows.shadowOf
import stub.server.RecordingServer

/** Shared test setup: the stand-in recording server, the SDK's setup, and waiting on the main looper. */
object TestSdk {

    /** Starts a stand-in server and points the `recorder.server` setting at it. */
    fun startServer(): RecordingServer =
        RecordingServer().also { System.setProperty(EnvironmentConfig.PROPERTY, it.url) }

    /** Sets the SDK up with a test key and [activity]. */
    fun setUp(activity: Activity, key: String = "key") =
        Smartlook.setupWithOptions(Smartlook.SetupOptionsBuilder(key).setActivity(activity).build())

    /** Idles the (paused) main looper until [condition] holds; false when [timeoutMs] ran out. */
    fun awaitUntil(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }
}
