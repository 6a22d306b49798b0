/*
 * Follows the SDK's first exchange with the recording server. The first test stops the shared
 * server so the check call fails. It then starts a server on the same port and advances the main
 * looper, showing the check is retried after four seconds. Lookup, event and update calls follow,
 * and their ids match the stored check answer and session. The second test calls the HTTP client
 * directly with an empty key.
 */
package app.recorder.api

import android.app.Activity
import android.os.Looper
import app.api.ApiCallback
import app.api.HttpRecorderApi
import app.api.model.CheckRequest
import app.api.model.CheckResponse
import app.config.SdkState.SessionProvider
import app.config.services.AppComponents
import app.sdk.lib.core.util.log.Logger
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.integration.IntegrationListener
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stub.server.RecordingServer
import testutil.TestSdk
import java.net.URI
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HandshakeTest {

    private val server = TestSdk.startServer()

    @Test
    fun failedCheckIsRetriedAfterFourSecondsThenTheHandshakeRuns() {
        val heard = mutableListOf<String>()
        // The listener collects the visitor and session URLs in the order they are announced.
        Smartlook.setIntegrationListener(object : IntegrationListener {
            override fun onSessionReady(dashboardSessionUrl: String) { heard.add(dashboardSessionUrl) }
            override fun onVisitorReady(dashboardVisitorUrl: String) { heard.add(dashboardVisitorUrl) }
        })
        // The wait below reads the shadowed log, so debug output of this aspect is switched on
        // before setup.
        Logger.config.debugAspects = listOf(LogAspect.PRIVATE)
        server.stop()
        TestSdk.setUp(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertTrue(TestSdk.awaitUntil { ShadowLog.getLogsForTag("RecorderApiHandler").any { "Check rest call failed" in it.msg } })

        val live = RecordingServer(URI(server.url).port)
        // Three seconds pass with no request; the fourth second brings the retried check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(live.paths().isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(TestSdk.awaitUntil { live.paths().containsAll(listOf("/rec/event", "/rec/update")) })

        val paths = live.paths()
        assertEquals("/rec/check", paths.first())
        // Lookup is sent before the session is reported with /rec/update.
        assertTrue(paths.indexOf("/rec/lookup") < paths.indexOf("/rec/update"))
        val check = SessionProvider.getCheckResponse()!!
        assertEquals("key", live.received("/rec/check").first().body!!.getString("key"))
        assertEquals(check.visitorId, live.received("/rec/lookup").first().body!!.getString("vid"))
        assertEquals(check.visitorId, live.received("/rec/event").first().body!!.getString("vid"))
        val session = AppComponents.sessionHandler().getSessionByKey()!!
        assertEquals(SessionProvider.currentSessionId, session.initToken)
        assertEquals(session.initToken, live.received("/rec/update").first().body!!.getString("sid"))
        // The session URL is built from the server URL, the visitor id and the session's init
        // token.
        assertTrue(SessionProvider.sessionUrl!!.startsWith("${live.url}/play/${check.visitorId}/${session.initToken}/"))
        // The visitor is announced before the session.
        assertEquals(listOf(check.visitorUrl, SessionProvider.sessionUrl), heard)
        live.stop()
    }

    @Test
    fun aNonOkAnswerIsAFailure() {
        var outcome = ""
        // A check with an empty key must end in onFailure, not onSuccess.
        HttpRecorderApi().check(CheckRequest("", null, null, null, null), ApiCallback(object : ApiCallback.ResponseCallback<CheckResponse> {
            override fun onSuccess(response: CheckResponse) { outcome = "success" }
            override fun onFailure() { outcome = "failure" }
        }))
        assertTrue(TestSdk.awaitUntil { outcome.isNotEmpty() })
        assertEquals("failure", outcome)
        assertTrue(server.received("/rec/check").any { it.body!!.getString("key").isEmpty() })
    }
}
