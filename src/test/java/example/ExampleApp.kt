package example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.smartlook.sdk.smartlook.Smartlook
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import testutil.TestSdk
import java.time.Duration

/** The example app: one screen that sets the SDK up, records, tracks an event and stops. */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Hello" })
            addView(EditText(context).apply { setText("secret") })
        })
        Smartlook.setupAndStart("example-key", 2)
    }

    fun checkout() = Smartlook.trackNamedEvent("checkout")

    override fun onStop() {
        Smartlook.stopRecording()
        super.onStop()
    }
}

/** Runs the example under Robolectric against the stand-in server and prints what it received. */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        val server = TestSdk.startServer()
        // The host device's disk: Robolectric reports none unless told.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().filesDir, 100_000, 100_000, 100_000)
        val screen = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the recording runs for two seconds
        screen.get().checkout()
        Smartlook.flushEvents()
        screen.pause().stop()
        TestSdk.awaitUntil { "/rec/upload" in server.paths() && "/rec/events" in server.paths() }
        server.received.forEach { println("${it.path} ${it.query} ${it.body ?: it.parts.map { p -> p.fileName ?: p.name }}") }
        assertTrue(server.paths().toString(), server.paths().containsAll(listOf("/rec/check", "/rec/lookup", "/rec/events", "/rec/upload")))
    }
}
