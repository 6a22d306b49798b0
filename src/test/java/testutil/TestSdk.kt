package testutil

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import app.config.services.AppComponents
import app.sdk.lib.core.config.EnvironmentConfig
import app.storage.file.FileStore
import com.smartlook.sdk.smartlook.Smartlook
import org.json.JSONObject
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

    /** Shows one button (id button1) as the activity's content. */
    fun showButton(activity: Activity): Button = Button(activity).apply { id = android.R.id.button1 }.also {
        activity.setContentView(FrameLayout(activity).apply { addView(it, 100, 60) })
        awaitUntil { true }
    }

    /** Taps [view] through its activity window's callback, as the system hands touches on. */
    fun tap(activity: Activity, view: View) {
        val at = IntArray(2).also(view::getLocationInWindow)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            activity.window.callback.dispatchTouchEvent(MotionEvent.obtain(0, 100L * it, it, at[0] + 5f, at[1] + 5f, 0))
        }
    }

    /** Closes the running session and reads its first record's session.txt. */
    fun closeAndRead(): JSONObject {
        val name = AppComponents.sessionManager().getSessionName()!!
        AppComponents.sessionManager().closeSession("test")
        return JSONObject(FileStore.readFileText(FileStore.getSessionFileByRecord(false, name, "0"))!!)
    }

    /** The [field] of each object in the record's [key] list. */
    fun JSONObject.list(key: String, field: String) =
        getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it).get(field).toString() } }
}
