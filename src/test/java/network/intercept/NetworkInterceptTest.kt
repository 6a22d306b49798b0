/*
 * Checks that the network interceptor records requests in the session record only when the
 * server's check response enables recordNetwork. The requests helper sets the server flag, starts
 * a fresh session and waits until the configuration shows the flag. It then reports one answered
 * GET and one GET to a closed port, resets the session to close it, and reads intercepted_requests
 * from record "0". The test runs the helper with recording on and checks both entries. It then
 * runs it with recording off and a log listener attached, and expects nothing recorded and the
 * refusal logged.
 */
package network.intercept

import app.config.SdkState
import app.config.SdkState.SessionProvider
import app.config.services.AppComponents
import app.sdk.lib.core.util.log.Logger
import app.storage.file.FileStore
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.core.api.model.LogListener
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.server.RecordingServer
import testutil.TestSdk
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class NetworkInterceptTest {

    // In a new session, whose check brings the server's options, reports a request that gets an
    // answer and one that fails, then closes the session and returns its record's requests
    private fun requests(server: RecordingServer, recordNetwork: Boolean): JSONArray {
        // Set before the session starts, since the check made at session start carries it back.
        server.recordNetwork = recordNetwork
        SessionProvider.resetSession()
        AppComponents.sessionHandler().startSession()
        val name = AppComponents.sessionHandler().getSessionName()!!
        // Waits for the configuration itself to change, so the intercept calls below see the new
        // value.
        assertTrue(TestSdk.awaitUntil { SdkState.recordingConfiguration()?.recordNetwork == recordNetwork })
        val ok = URL("${server.url}/rec/received").openConnection() as HttpURLConnection
        ok.setRequestProperty("X-App", "1")
        NetworkInterceptor.start(ok)
        ok.inputStream.readBytes()
        NetworkInterceptor.finished(ok)
        // A new server stopped straight away gives a URL with nothing listening, so the connection
        // fails.
        val failing = URL(RecordingServer().apply { stop() }.url).openConnection() as HttpURLConnection
        NetworkInterceptor.start(failing)
        // The failure is reported from the catch block, once the IOException has been thrown.
        try { failing.inputStream } catch (e: IOException) { NetworkInterceptor.failed(failing) }
        // Resetting closes the running session, which writes the record read next.
        SessionProvider.resetSession()
        return JSONObject(FileStore.readFileText(FileStore.getSessionFileByRecord(false, name, "0"))!!)
            .getJSONArray("intercepted_requests")
    }

    @Test
    fun requestsAreRecordedOnlyWhenTheServerAllowsIt() {
        val server = TestSdk.startServer()
        Smartlook.setupWithOptions(Smartlook.SetupOptionsBuilder("key").build())
        val recorded = requests(server, true)
        assertEquals(2, recorded.length())
        val (ok, failed) = (0..1).map { recorded.getJSONObject(it) }
        assertEquals(listOf("${server.url}/rec/received", "GET", 200, "ok"), listOf("url", "method", "status", "state").map(ok::get))
        // The failed request has no status, recorded as -1, and state "error".
        assertEquals(listOf("GET", -1, "error"), listOf("method", "status", "state").map(failed::get))
        // The duration is exactly end minus start.
        assertEquals(ok.getLong("end") - ok.getLong("start"), ok.getLong("duration"))
        assertEquals("1", ok.getJSONObject("request_headers").getString("X-App"))
        assertEquals("application/json", ok.getJSONObject("response_headers").getString("Content-type"))

        val logged = mutableListOf<String>()
        // Only this aspect is enabled for debug output, and the listener collects each message
        // text.
        Logger.config.debugAspects = listOf(LogAspect.NETWORK_INTERCEPTING)
        Logger.config.logListener = object : LogListener {
            override fun onLog(aspect: LogAspect, severity: String, tag: String, message: String) { logged.add(message) }
        }
        assertEquals(0, requests(server, false).length())
        // The refusal must appear exactly twice during the run with recording off.
        assertEquals(2, logged.count { it == "Cannot intercept because recordNetwork != true" })
        server.stop()
    }
}
