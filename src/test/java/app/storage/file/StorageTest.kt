/*
 * Tests two storage rules. When the sessions folder is over its share of free disk,
 * tryToFreeSpaceForWrite deletes the oldest session other than the running one. A stored config
 * that no longer matches this device makes initialize wipe all sessions and the stored visitor id.
 */
package app.storage.file

import app.config.SDKPrefs
import app.config.services.AppComponents
import app.screenshot.providers.DeviceConfigProvider
import app.storage.file.serialization.ConfigValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class StorageTest {

    /**
     * setLength sizes the image file to the given byte count without writing data, and the
     * folder's modified time sets its age.
     */
    private fun session(name: String, modified: Long, bytes: Long = 0) = File(FileStore.sessionsRootPath, name).apply {
        mkdirs()
        RandomAccessFile(File(this, "0.jpg"), "rw").use { it.setLength(bytes) }
        setLastModified(modified)
    }

    @Test
    fun sessionsFolderOverItsCapLosesItsOldestSessionButNotTheCurrentOne() {
        // ~61 MB free: the cap is 20% of it, ~12 MB
        ShadowStatFs.registerStats(File(FileStore.sessionsRootPath).parentFile!!, 15_000, 15_000, 15_000)
        AppComponents.sessionManager().startSession()
        // The running session gets the oldest time, so it surviving shows it is kept for being
        // current, not for being recent.
        val current = session(AppComponents.sessionManager().getSessionName()!!, 1_000)
        // These 13,000,000 bytes alone exceed the roughly 12 MB cap, so deleting this folder
        // brings the total back under it.
        val older = session("older", 2_000, 13_000_000)
        val newer = session("newer", 3_000)

        assertTrue(FileStore.tryToFreeSpaceForWrite())
        assertFalse(older.exists())
        assertTrue(current.exists() && newer.exists())
        // Under the cap nothing more goes.
        assertTrue(FileStore.tryToFreeSpaceForWrite())
        assertTrue(current.exists() && newer.exists())
    }

    @Test
    fun storedConfigOfAnotherDeviceMakesSetupWipeTheSessions() {
        val ownConfig = DeviceConfigProvider().config()
        assertTrue(ConfigValidator.validator.isValid(ownConfig.toString(), DeviceConfigProvider()))
        // This device's own config, valid as checked just above, is stored for session s1 with the
        // model changed so that it no longer matches.
        FileStore.writeJson(ownConfig.put("model", "another phone"), FileStore.getConfigRawFile(true, "s1", 0))
        SDKPrefs.prefs.putString("visitor_id", "v1")

        // The mismatch found here removes every session folder and the visitor_id preference.
        FileStore.initialize()

        assertEquals(0, File(FileStore.sessionsRootPath).listFiles()!!.size)
        assertNull(SDKPrefs.prefs.getString("visitor_id"))
    }
}
