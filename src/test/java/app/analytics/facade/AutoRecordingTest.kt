/*
 * Checks that showing a screen starts recording only while auto recording is on. A local server
 * answers the SDK and setup runs once. Each half then sets the flag, starts a fresh activity and
 * checks both the stored frames and the recording state.
 */
package app.analytics.facade

import android.app.Activity
import android.os.Looper
import app.config.services.AppComponents
import com.smartlook.sdk.smartlook.Smartlook
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class AutoRecordingTest {

    // Starts a screen and lets a second pass; true when frames of the session's first record were stored
    private fun screenStartGivesFrames(): Boolean {
        // setup() takes the activity through create, start and resume, so the screen counts as
        // started.
        Robolectric.buildActivity(Activity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        val name = AppComponents.sessionHandler().getSessionName()!!
        // Record "0" is the session's first record, so frames stored under it mean capture ran.
        return AppComponents.uploadQueue().frames(name, "0").isNotEmpty()
    }

    @Test
    fun aStartedScreenStartsRecordingOnlyWithAutoRecordingOn() {
        val server = TestSdk.startServer()
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().filesDir, 100_000, 100_000, 100_000)
        Smartlook.setup("key", 2)

        Smartlook.setAutoRecording(false)
        assertFalse(screenStartGivesFrames())
        assertFalse(Smartlook.isRecording())

        Smartlook.setAutoRecording(true)
        assertTrue(screenStartGivesFrames())
        assertTrue(Smartlook.isRecording())
        server.stop()
    }
}
