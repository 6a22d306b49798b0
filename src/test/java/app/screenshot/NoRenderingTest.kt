/*
 * Checks that with rendering turned off the recorder still captures taps. A button is shown and
 * tapped, and the closed record must name its selector and hold touch data.
 */
package app.screenshot

import android.app.Activity
import android.os.Looper
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.core.api.annotation.RenderingMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import testutil.TestSdk
import testutil.TestSdk.list
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NoRenderingTest {

    @Test
    fun withoutRenderingTapsStillReachTheRecord() {
        val server = TestSdk.startServer()
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().filesDir, 100_000, 100_000, 100_000)
        // The mode is chosen at setup, before any activity is built.
        Smartlook.setupWithOptionsAndStart(Smartlook.SetupOptionsBuilder("key").setRenderingMode(RenderingMode.NO_RENDERING).build())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val button = TestSdk.showButton(activity)
        // 600 ms of main-looper time lets recording begin before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

        TestSdk.tap(activity, button)
        // Closing the session writes the record that is read back here.
        val record = TestSdk.closeAndRead()
        assertEquals(listOf("button1"), record.list("selectors", "selector"))
        assertTrue(record.getJSONArray("multitouches").length() > 0)
        server.stop()
    }
}
