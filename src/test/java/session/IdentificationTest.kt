/*
 * Checks that identity changes are validated and batched. A blank identifier and invalid
 * properties are rejected with a log message and send nothing. Several quick valid changes reach
 * the server as one identify request carrying the final values. identifyArrives advances the main
 * looper 800 ms and then polls for an identify request. The test waits for the check response
 * first and captures messages with debug logs and a listener.
 */
package session

import android.app.Activity
import android.os.Looper
import android.util.Log
import app.config.SdkState.SessionProvider
import app.sdk.lib.core.util.log.LogUtil
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.core.api.model.LogListener
import com.smartlook.sdk.smartlook.core.session.model.UserProperties
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.RecordingServer
import testutil.TestSdk
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IdentificationTest {

    private fun identifyArrives(server: RecordingServer, timeoutMs: Long = 5000): Boolean {
        // Moves the looper clock 800 ms ahead so any delayed send is due; the real-time wait below
        // then polls for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        return TestSdk.awaitUntil(timeoutMs) { server.received("/rec/identify").isNotEmpty() }
    }

    @Test
    fun quickChangesReachTheServerAsOneIdentifyWithTheLastValues() {
        val server = TestSdk.startServer()
        TestSdk.setUp(Robolectric.buildActivity(Activity::class.java).setup().get())
        // The changes below are made only after the check response exists.
        assertTrue(TestSdk.awaitUntil { SessionProvider.getCheckResponse() != null })
        val logs = mutableListOf<String>()
        Smartlook.setLogListener(object : LogListener {
            override fun onLog(aspect: LogAspect, severity: String, tag: String, message: String) { logs.add(message) }
        })
        Smartlook.enableDebugLogs()

        Smartlook.setUserIdentifier(" ")
        Smartlook.setSessionProperties("{not json", false)
        // Even after the short 500 ms wait, the rejected input must produce no identify request.
        assertFalse(identifyArrives(server, 500))
        assertTrue("User identifier cannot be empty/blank!" in logs)
        assertTrue("User properties cannot be null/empty!" in logs)

        Smartlook.setUserIdentifier("first-user")
        Smartlook.setUserProperty("d2_level", "1", false)
        Smartlook.setUserIdentifier("last-user")
        // d2_level 2 replaces 1 and last-user replaces first-user, all before anything is sent.
        Smartlook.setUserProperties(UserProperties().put("d2_level", "2").put("d2_origin", "ad", true))
        // A second value for the immutable d2_origin does not replace "ad", as the assertion below
        // shows.
        Smartlook.setUserProperty("d2_origin", "search", true)
        assertTrue(identifyArrives(server))
        val sent = server.received("/rec/identify").single().body!!
        assertEquals("last-user", sent.getString("uid"))
        assertEquals("2", sent.getJSONObject("mutableProperties").getString("d2_level"))
        assertEquals("ad", sent.getJSONObject("immutableProperties").getString("d2_origin"))
        // The synced flag is set only after the identify request has been sent.
        assertTrue(TestSdk.awaitUntil { SessionProvider.isUserDataSynced() })
        // Debug logs were enabled above; the level is set back to INFO for later tests.
        LogUtil.setLogLevel(Log.INFO)
        server.stop()
    }
}
