/*
 * Checks that an uncaught exception on a worker thread is written into the session's closing
 * record when crash tracking is on and left out when it is disabled. In both modes the test also
 * checks that the exception still reaches the handler installed before setup. The crash helper
 * does all the work: it starts the server, installs a collecting default handler, resets the
 * facade flag and sets the SDK up in the given mode. It then throws, closes the session and parses
 * record "0". Each test only inspects that JSON and the collected list.
 */
package app.sdk.lib.core.analytics.monitoring.system.crash

import app.analytics.facade.AnalyticsFacade
import app.config.services.AppComponents
import app.storage.file.FileStore
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.core.api.annotation.CrashTrackingMode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.TestSdk

@RunWith(RobolectricTestRunner::class)
class CrashTrackingTest {

    /**
     * Exceptions that reach the pre-setup default handler; single() in the tests fails unless the
     * crash arrives here exactly once.
     */
    private val previous = mutableListOf<Throwable>()

    // Sets the SDK up in [mode], throws on a worker thread and returns the session's record
    private fun crash(mode: CrashTrackingMode): JSONObject {
        val server = TestSdk.startServer()
        // Installed before setupWithOptions, because the tests expect the crash to reach this
        // handler after the SDK has handled it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> previous.add(e) }
        // Reset before setup so each call of crash starts from an uninitialised facade.
        AnalyticsFacade.initialized = false
        Smartlook.setupWithOptions(Smartlook.SetupOptionsBuilder("key").setCrashTrackingMode(mode).build())
        val sessions = AppComponents.sessionHandler()
        // Taken before the crash, since the name is what locates the session's record folder
        // afterwards.
        val name = sessions.getSessionName()!!
        // join() waits for the thread to end, so the uncaught-exception handling has finished
        // before the session is closed.
        Thread({ throw IllegalStateException("boom") }, "worker").apply { start(); join() }
        // The guard allows for the session already having been closed while the crash was handled.
        if (sessions.hasSession()) sessions.closeSession("test")
        server.stop()
        // Reads the first record of that session; the !! fails the test if the file was not
        // written.
        return JSONObject(FileStore.readFileText(FileStore.getSessionFileByRecord(false, name, "0"))!!)
    }

    @Test
    fun crashIsRecordedInTheClosedRecordAndReachesThePreviousHandler() {
        val record = crash(CrashTrackingMode.NORMAL)
        assertEquals("boom", previous.single().message)
        assertTrue(record.getBoolean("is_closing_record"))
        // The stack trace contains this test class because the throwing lambda is defined here.
        val event = record.getJSONArray("crash_events").getJSONObject(0)
        assertEquals(IllegalStateException::class.java.name, event.getString("exception"))
        assertEquals("boom", event.getString("message"))
        assertEquals("worker", event.getString("thread"))
        assertTrue(event.getString("stacktrace").contains("CrashTrackingTest"))
    }

    @Test
    fun disabledTrackingRecordsNoCrash() {
        // DISABLE still forwards the exception to the previous handler but leaves crash_events
        // empty.
        val record = crash(CrashTrackingMode.DISABLE)
        assertEquals("boom", previous.single().message)
        assertEquals(0, record.getJSONArray("crash_events").length())
    }
}
