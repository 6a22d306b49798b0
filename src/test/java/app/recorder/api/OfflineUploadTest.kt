/*
 * Shows that a session recorded while nothing answers at the server address is uploaded when the
 * cache is loaded again. A server is started and stopped only to get a free address, and the SDK
 * is pointed at it through a system property. The closed session's first record is flagged as
 * failed, and a server then comes up on that port.
 */
package app.recorder.api

import android.app.Activity
import android.os.Looper
import app.config.services.AppComponents
import app.sdk.lib.core.config.EnvironmentConfig
import app.storage.file.FileStore
import com.smartlook.sdk.smartlook.Smartlook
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
class OfflineUploadTest {

    @Test
    fun sessionRecordedWhileTheServerIsDownIsUploadedAtTheNextStart() {
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().filesDir, 100_000, 100_000, 100_000)
        // nothing answers at this address until the next start
        val url = RecordingServer().also { it.stop() }.url
        System.setProperty(EnvironmentConfig.PROPERTY, url)
        TestSdk.setUp(Robolectric.buildActivity(Activity::class.java).setup().get())
        Smartlook.resumeRecording()
        val handler = AppComponents.sessionHandler()
        val name = handler.getSessionName()!!
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(AppComponents.uploadQueue().frames(name, "0").isNotEmpty())
        handler.closeSession("test")
        assertTrue(TestSdk.awaitUntil { FileStore.isUploadFailed(name, 0) })

        val server = RecordingServer(URI(url).port)
        val cache = AppComponents.cacheHandler()
        // Clearing the private initialized flag lets loadCachedSessions run again, as on a new
        // start.
        cache.javaClass.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(cache, false)
        cache.loadCachedSessions()
        // The session's part file is gone once the cached record has been uploaded.
        assertTrue(TestSdk.awaitUntil { !FileStore.getSessionPartFile(true, false, name).exists() })
        val upload = server.received("/rec/upload").single()
        // The upload carries both the record and the first frame image.
        assertTrue(upload.parts.any { it.name == "record" } && upload.parts.any { it.fileName == "0.jpg" })
        server.stop()
    }
}
