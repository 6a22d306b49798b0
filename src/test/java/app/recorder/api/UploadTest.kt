/*
 * Checks that a closed session's record is uploaded and its files removed, and that a record whose
 * upload failed is sent later from the cache. recordAndClose starts a session and advances the
 * main looper until record 0 has its init response and stored frames. It then runs an optional
 * step and closes the session. The test uses it once with the server up, and once stopping the
 * server inside that step.
 */
package app.recorder.api

import android.app.Activity
import android.os.Looper
import app.config.services.AppComponents
import app.storage.file.FileStore
import com.smartlook.sdk.smartlook.Smartlook
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import stub.server.RecordingServer
import testutil.TestSdk
import java.net.URI
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /**
     * A getter, so each use asks for the current handler instead of keeping one from before setup.
     */
    private val handler get() = AppComponents.sessionHandler()

    // Records frames of a new session until its first record has its init response, then closes it
    private fun recordAndClose(beforeClose: () -> Unit = {}): String {
        handler.startSession()
        val name = handler.getSessionName()!!
        assertTrue(TestSdk.awaitUntil {
            // Each poll advances the main looper 100 ms so frames keep being captured while the
            // wait lasts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            handler.getSessionByKey(name)!!.hasInitResponse(0) && AppComponents.uploadQueue().frames(name, "0").isNotEmpty()
        })
        beforeClose()
        handler.closeSession("test")
        return name
    }

    /**
     * A record counts as gone only when both its record file and its frame images are deleted.
     */
    private fun recordGone(name: String) = !FileStore.getSessionFileByRecord(false, name, "0").exists() &&
        !FileStore.getVideoImagesFile(true, false, name, "0").exists()

    @Test
    fun recordsAreUploadedAndFailedOnesAreUploadedFromTheCacheOnTheNextStart() {
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().filesDir, 100_000, 100_000, 100_000)
        var server = TestSdk.startServer()
        TestSdk.setUp(Robolectric.buildActivity(Activity::class.java).setup().get())
        Smartlook.resumeRecording()
        val sent = recordAndClose()
        assertTrue(TestSdk.awaitUntil { recordGone(sent) })
        val upload = server.received("/rec/upload").single()
        // The record index travels both as a query parameter and inside the recordData part.
        assertEquals("0", upload.query["index"])
        assertEquals(0, JSONObject(upload.parts.single { it.name == "recordData" }.text).getInt("index"))
        assertTrue(JSONObject(upload.parts.single { it.name == "record" }.text).has("views"))
        assertTrue(upload.parts.any { it.name == "frame" && it.fileName == "0.jpg" })

        // the server is down when the next session closes: its record stays, flagged
        val failed = recordAndClose { server.stop() }
        assertTrue(TestSdk.awaitUntil { FileStore.isUploadFailed(failed, 0) })
        assertTrue(FileStore.getSessionFileByRecord(false, failed, "0").exists())

        // next start, with the server (the writer host the session stored) up again
        server = RecordingServer(URI(server.url).port)
        val cache = AppComponents.cacheHandler()
        // Resetting the private flag lets the cache be loaded a second time, as a new start would.
        cache.javaClass.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(cache, false)
        cache.loadCachedSessions()
        assertTrue(TestSdk.awaitUntil { !FileStore.getSessionPartFile(true, false, failed).exists() })
        assertEquals("0", server.received("/rec/upload").single().query["index"])
        // After the upload, the session key store holds no value for the session.
        assertNull(AppComponents.sessionKeyStore().getSessionValue(failed))
        server.stop()
    }
}
