/*
 * Lays out and manages the per-session files kept under a "sessions" folder in the app's private
 * files directory, and wraps reads, writes and deletes so that errors are logged instead of thrown
 * (saveBitmapAsJpeg is the exception). Every session file getter picks a subfolder and file name
 * and passes them to getSessionPathFile, which joins them onto the sessions root in
 * getSessionPath. Before writing, callers can use tryToFreeSpaceForWrite, which weighs the folder
 * size from FolderSizeCalculator (cached in SDKPrefs as a FolderSize) against free disk space and
 * deletes the oldest non-current session if needed. initialize creates the root and, while a
 * consistency check is pending, wipes prefs and all sessions when they no longer match the device.
 */
package app.storage.file

import android.graphics.Bitmap
import android.os.StatFs
import app.config.SDKPrefs
import app.screenshot.providers.DeviceConfigProvider
import app.config.services.AppComponents
import app.sdk.lib.core.util.log.LogUtil
import app.sdk.lib.core.util.log.Logger
import app.core.schema.FieldSpec
import app.storage.file.serialization.ConfigValidator
import app.core.json.JsonParser
import app.core.json.JsonSerializable
import app.storage.file.thread.pool.ThreadUtils
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileFilter
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.math.min

internal object FileStore {

    private const val SESSION_SETTING = "session_setting"
    private const val SES_RCRD = "session_record.mp4"
    private const val SES_INIT_INFO = "session_init_info.txt"
    private const val SES_RCRD_INFO = "session_recording_info.txt"
    private const val SES_FILE_NAME = "session.txt"
    private const val VID_IMGS = "video_images"
    private const val CFG_RAW_FILE_NAME = "config_raw.txt"
    private const val CFG_FILE_NAME = "config.txt"
    private const val CFG_DURATION_FILE_NAME = "config_duration.txt"
    private const val UPLOAD_FAILED_FLAG_FILE_NAME = "upload_failed_flag.txt"
    private const val SESSIONS = "sessions"
    private const val SESSION = "session"
    /**
     * Bytes of available disk space below which tryToFreeSpaceForWrite always tries to remove a
     * session, about 50 MB.
     */
    private const val MIN_FREE_MEMORY = 50_000_000
    /**
     * Upper bound in bytes for the sessions folder; the limit actually applied is the smaller of
     * this and 20% of free space.
     */
    private const val MAX_SESSIONS_FOLDER_SIZE = 200_000_000
    private val separator = File.separator
    /**
     * Evaluated once when FileStore is first initialized, so the app context must be reachable by
     * then; the memory queries stat the volume of this path.
     */
    private val rootPath = ContextExtractorUtil.appContext().filesDir.toString()
    internal val sessionsRootPath = "$rootPath$separator$SESSIONS"

    /**
     * Created on the first tryToFreeSpaceForWrite call and then reused, so its thread pool and any
     * pending background count outlive each call.
     */
    private var sizeCalculator: FolderSizeCalculator? = null

    @JvmStatic
    internal fun clearFolder(folder: File) {
        // Only direct child files are removed and subfolders stay; a missing folder makes
        // listFiles return null, which deleteFiles treats as nothing to do.
        deleteFiles(folder.listFiles(FileFilter { it.isFile }))
    }

    private fun deleteAllSessions() {
        // Removes every entry of the sessions root, folders included, but keeps the root itself.
        deleteFiles(File(sessionsRootPath).listFiles())
    }

    @JvmStatic
    internal fun readFileText(fileToRead: File): String? {
        Logger.info(
            LogAspect.PRIVATE,
            TAG_FILE_UTIL,
            "Reading file from path=[${fileToRead.path}"
        )
        // A missing file and a failed read both give null, so the result alone does not tell them
        // apart.
        return try {
            if (fileToRead.exists()) {
                fileToRead.readText()
            } else null
        } catch (e: Exception) {
            LogUtil.logException(LogAspect.PRIVATE, TAG_FILE_UTIL, e)
            null
        }.also {
            Logger.debug(
                LogAspect.PRIVATE,
                TAG_FILE_UTIL,
                "Content read:\n${it ?: "null"}"
            )
        }
    }

    internal fun writeJson(json: JSONObject, file: File) {
        writeText(json.toString(), file)
    }

    @JvmStatic
    internal fun writeText(content: String, file: File) {
        Logger.info(
            LogAspect.PRIVATE,
            TAG_FILE_UTIL,
            "Writing file to path=[${file.path}]"
        )
        Logger.debug(
            LogAspect.PRIVATE,
            TAG_FILE_UTIL,
            "Content to write:\n$content"
        )
        try {
            // createNewFile leaves an existing file alone and writeText then overwrites it; the
            // parent folder must already exist, otherwise the IOException is only logged and
            // nothing is written.
            file.createNewFile()
            file.writeText(content)
        } catch (e: IOException) {
            Logger.error(
                LogAspect.PRIVATE,
                TAG_FILE_UTIL,
                "writeContentToFile: ${file.path} FAILED"
            )
        }
    }

    /**
     * For a file path only the parent folders are created, for a folder path the folder itself;
     * failures are logged and ignored.
     */
    private fun ensureFolderExists(isFolder: Boolean, folderPath: String) {
        try {
            File(withTrailingSeparator(isFolder, folderPath)).run { if (!exists()) mkdirs() }
        } catch (e: Exception) {
            LogUtil.logException(LogAspect.PRIVATE, TAG_FILE_UTIL, e)
        }
    }

    internal fun isFolderWorthHandling(folder: File): Boolean {
        return try {
            // True only if the folder exists and has at least one entry; listFiles gives null for
            // a plain file, which counts as empty.
            folder.exists() && folder.listFiles().isNullOrEmpty().not()
        } catch (e: Exception) {
            LogUtil.logException(LogAspect.PRIVATE, TAG_FILE_UTIL, e)
            return false
        }.also { result ->
            Logger.info(
                LogAspect.PRIVATE,
                TAG_FILE_UTIL,
                "Check if folder is worth handling: folder=[${folder.path}] worthHandling=[$result]"
            )
        }
    }

    internal fun deleteFiles(files: Array<File>?) {
        try {
            // deleteFile catches its own errors, so this try only guards the iteration itself; a
            // null array is a no-op.
            files?.forEach {
                deleteFile(it)
            }
        } catch (e: Exception) {
            LogUtil.logException(LogAspect.PRIVATE, TAG_FILE_UTIL, e)
        }
    }

    internal fun deleteFile(file: File) {
        try {
            if (file.exists()) {
                // deleteRecursively handles both single files and whole folder trees.
                file.deleteRecursively()
            }
        } catch (e: Exception) {
            LogUtil.logException(LogAspect.PRIVATE, TAG_FILE_UTIL, e)
        }
    }

    internal fun getTotalMemory(): Long {
        // Total bytes of the filesystem holding the app files folder: block count times block
        // size.
        return StatFs(rootPath).run {
            (StatFsCompat.getBlockCount(this) * StatFsCompat.getBlockSize(this)).apply {
                Logger.warning(
                    LogAspect.PRIVATE,
                    LOG_TAG_MEMORY,
                    "Total memory [${
                        LogUtil.formatSize(this)
                    }]"
                )
            }
        }
    }

    internal fun getFreeMemory(): Long {
        return StatFs(rootPath).run {
            (StatFsCompat.getAvailableBlocks(this) * StatFsCompat.getBlockSize(this)).apply {
                Logger.warning(
                    LogAspect.PRIVATE,
                    LOG_TAG_MEMORY,
                    "Free memory [${
                        LogUtil.formatSize(this)
                    }]"
                )
            }
        }
    }

    // Removes the oldest session when the sessions folder is too large or free memory is too low
    internal fun tryToFreeSpaceForWrite(): Boolean {
        sizeCalculator = sizeCalculator ?: FolderSizeCalculator(sessionsRootPath)
        // May return a size up to 30 seconds old while a recount runs in the background.
        val folderSize = sizeCalculator!!.getFolderSize()
        val freeMemory = getFreeMemory()
        // E.g. with 600_000_000 free the limit is 120_000_000, so a 150_000_000 folder triggers
        // removeOldestSession; with 2_000_000_000 free the limit caps at 200_000_000. toInt clamps
        // very large products to Int.MAX_VALUE, which the min absorbs. At most one session is
        // removed per call, and the result is false if none could be.
        return (if (folderSize <= min(MAX_SESSIONS_FOLDER_SIZE, (freeMemory * 0.2).toInt())
            && freeMemory >= MIN_FREE_MEMORY
        ) {
            true
        } else {
            removeOldestSession()
        }).also { success ->
            Logger.info(
                LogAspect.PRIVATE,
                TAG_FILE_UTIL,
                "tryToFreeSpaceForWrite success=[$success]"
            )
        }
    }

    /**
     * Picks the entry with the smallest lastModified among those not named as the current session,
     * so the session in progress is never removed. Returns false when no other session exists,
     * when the folder cannot be listed, or on any exception.
     */
    private fun removeOldestSession(): Boolean {
        var purgeSuccessful = false
        try {
            val sessionsFolder = File(sessionsRootPath)
            val sessionNames = sessionsFolder.listFiles()

            val oldestSession = sessionNames.filter { it.name != AppComponents.sessionManager().getSessionName() }.minByOrNull { it.lastModified() }

            oldestSession?.let { session ->
                if (AppComponents.sessionManager().getSessionName() != session.name) {
                    deleteFile(session)
                    // The cached size still counts the removed session.
                    SDKPrefs.prefs.clearFolderSize()
                    purgeSuccessful = true
                }
            }
        } catch (e: Exception) {
            // safe, no need to log
        }
        return purgeSuccessful
    }

    private fun countFiles(sourceFile: File): Any = sourceFile.listFiles()?.size ?: 0L

    @Throws(IOException::class)
    internal fun saveBitmapAsJpeg(
        bitmap: Bitmap,
        percentQuality: Int,
        file: File
    ) {
        // Unlike the other helpers this lets IOException escape; the file is created or truncated,
        // and use closes the stream even if compress throws. percentQuality goes straight to
        // Bitmap.compress, which takes 0 to 100.
        FileOutputStream(file).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, percentQuality, stream)
            stream.flush()
        }
    }

    /**
     * Reports the total bytes of all regular files under the given path, preferring the SDKPrefs
     * cache while it is at most 30 seconds old. Extends File so the calculator itself is the
     * folder its tasks measure.
     */
    class FolderSizeCalculator(path: String) : File(path) {
        /**
         * Each submit is preceded by cancelling the previous task; cancel(true) only interrupts a
         * running walk, so a task already underway may still finish and save.
         */
        private val executor = ThreadUtils.createFixedPool(2, "fsize")
        private var pendingTask: Future<*>? = null
        /**
         * One Runnable is reused for every background recount.
         */
        private val sizeTask = createSizeTask()

        fun getFolderSize(): Long {
            var cachedSize: FolderSize? = null
            try {
                // A failed read is treated like a missing cache and leads to a synchronous count.
                cachedSize = SDKPrefs.prefs.getCachedFolderSize()
            } catch (e: Exception) {
                //safe
            }

            return if (isCacheExpired(cachedSize)) {
                // If the cache is empty/expired, cancel any pending task and compute synchronously
                cancelPendingTask()
                computeAndCacheSize()
            } else {
                // Otherwise, restart the background task and return the cached value for now
                cancelPendingTask()
                // This run's result only lands in prefs with a fresh timestamp for a later call;
                // this call still returns the older cached number.
                pendingTask = executor.submit(sizeTask)

                cachedSize?.size?.also {
                    Logger.debug(
                        LogAspect.PRIVATE,
                        TAG_FILE_UTIL,
                        "[Fast] SDK folder size loaded from cache: ${LogUtil.formatSize(it)}"
                    )
                } ?: computeAndCacheSize()
            }
        }

        /**
         * Walks the whole tree on the calling thread, so the first call or a call after expiry is
         * slow for a large folder; saving restarts the 30-second window.
         */
        private fun computeAndCacheSize(): Long {
            val syncSize = sumFileLengths(this)
            SDKPrefs.prefs.saveFolderSize(
                FolderSize(size = syncSize)
            )
            Logger.debug(
                LogAspect.PRIVATE,
                TAG_FILE_UTIL,
                "[Slow] SDK folder size calculated: ${LogUtil.formatSize(syncSize)}"
            )
            return syncSize
        }

        /**
         * Sums the lengths of regular files at any depth; on an exception the bytes counted so far
         * are returned, and a missing path gives 0.
         */
        private fun sumFileLengths(file: File?): Long {
            var size: Long = 0
            try {
                if (file != null && file.exists()) {
                    file.walk()
                        .filter { it.isFile }
                        .forEach { childFile ->
                            size += childFile.length()
                        }
                }
            } catch (e: Exception) {
                LogUtil.logException(LogAspect.PRIVATE, TAG_FILE_UTIL, e)
            }
            return size
        }

        private fun isCacheExpired(cachedSize: FolderSize?): Boolean {
            // E.g. a size cached at t=1_000 ms is still used at t=31_000 (a gap of exactly 30_000
            // is not over the limit) but expired at t=31_001.
            return cachedSize == null || System.currentTimeMillis() - cachedSize.timestamp > CACHE_TIMEOUT_MS
        }

        private fun cancelPendingTask() {
            pendingTask?.let {
                it.cancel(true)
                pendingTask = null
            }
        }

        /**
         * The task captures this calculator, so it recounts the same folder on a pool thread and
         * writes SDKPrefs alongside callers.
         */
        private fun createSizeTask(): Runnable {
            return Runnable {
                val folderSize = sumFileLengths(this)
                SDKPrefs.prefs.saveFolderSize(FolderSize(folderSize))
            }
        }

        companion object {
            private val CACHE_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30)
        }
    }

    /**
     * Cache entry stored in SDKPrefs; timestamp defaults to creation time, so a new entry counts
     * as fresh for 30 seconds.
     */
    data class FolderSize(
        var size: Long,
        var timestamp: Long = System.currentTimeMillis(),
    ) : JsonSerializable {

        @Throws(JSONException::class)
        override fun toJson(): JSONObject = JSONObject().apply {
            put(SIZE, size)
            put(TIMESTAMP, timestamp)
        }

        companion object Parser : JsonParser<FolderSize> {

            val descriptors: List<FieldSpec> = listOf(
                FieldSpec(SIZE, false),
                FieldSpec(TIMESTAMP, false),
            )

            @Throws(JSONException::class)
            override fun fromJson(jsonObject: JSONObject): FolderSize {
                return FolderSize(
                    size = jsonObject.getLong(SIZE),
                    timestamp = jsonObject.getLong(TIMESTAMP),
                )
            }

            private const val SIZE = "size"
            private const val TIMESTAMP = "timestamp"
        }
    }

    /**
     * Suffixes go directly under the session key folder, with no subfolder name between.
     */
    internal fun getSessionPartFile(
        isFolder: Boolean,
        makeFolders: Boolean,
        sessionKey: String,
        vararg suffixes: String
    ) = getSessionPathFile(isFolder, makeFolders, sessionKey, suffixes)

    /**
     * Resolves to sessions/<sessionKey>/session/<suffixes...>.
     */
    internal fun getSessionFile(
        isFolder: Boolean,
        makeFolders: Boolean,
        sessionKey: String,
        vararg suffixes: String
    ) = getSessionPathFile(isFolder, makeFolders, sessionKey, SESSION, suffixes)

    /**
     * Same layout as getSessionFile but under a session_setting subfolder.
     */
    internal fun getSessionSettingFile(
        isFolder: Boolean,
        makeFolders: Boolean,
        sessionKey: String,
        vararg suffixes: String
    ): File {
        return getSessionPathFile(isFolder, makeFolders, sessionKey, SESSION_SETTING, suffixes)
    }

    /**
     * Resolves to sessions/<key>/session/<index>/session.txt.
     */
    internal fun getSessionFileByIndex(
        makeFolders: Boolean,
        sessionKey: String,
        index: Int,
    ): File {
        return getSessionFileByRecord(
            makeFolders,
            sessionKey,
            index.toString(),
        )
    }

    internal fun getSessionInitInfoFile(makeFolders: Boolean, sessionKey: String) =
        getSessionSettingFile(false, makeFolders, sessionKey, SES_INIT_INFO)

    /**
     * key becomes a folder between session_setting and the info file name.
     */
    internal fun getSessionRecordingInfoFile(makeFolders: Boolean, sessionKey: String, key: String) =
        getSessionSettingFile(false, makeFolders, sessionKey, key, SES_RCRD_INFO)

    @JvmStatic
    internal fun getSessionConfigDurationFile(
        makeFolders: Boolean,
        sessionKey: String,
        index: Int,
    ): File {
        return getConfigDurationFile(
            makeFolders,
            sessionKey,
            index.toString(),
        )
    }

    internal fun getSessionFileByRecord(
        makeFolders: Boolean,
        sessionKey: String,
        recordNumber: String,
    ): File {
        return getSessionFile(false, makeFolders, sessionKey, recordNumber, SES_FILE_NAME)
    }

    /**
     * The mp4 sits beside the JPEG frames in video_images/<recordNumber>/.
     */
    internal fun getSessionRecordFile(makeFolders: Boolean, sessionKey: String, recordNumber: String) =
        getVideoImagesFile(false, makeFolders, sessionKey, recordNumber, SES_RCRD)

    @JvmStatic
    internal fun getSessionRecordFileByIndex(makeFolders: Boolean, sessionKey: String, index: Int) =
        getSessionRecordFile(makeFolders, sessionKey, index.toString())

    @JvmStatic
    internal fun getVideoImagesFile(
        isFolder: Boolean,
        makeFolders: Boolean,
        sessionKey: String,
        vararg suffixes: String
    ) = getSessionPathFile(isFolder, makeFolders, sessionKey, VID_IMGS, suffixes)

    /**
     * Frames are named by their index, e.g. index 3 and frame 12 give
     * sessions/<key>/video_images/3/12.jpg.
     */
    internal fun getVideoImageFile(
        makeFolders: Boolean,
        sessionKey: String,
        index: Int,
        videoImageFileIndex: Int,
    ): File {
        return getVideoImagesFile(
            false,
            makeFolders,
            sessionKey,
            index.toString(),
            "${videoImageFileIndex}.jpg",
        )
    }

    /**
     * Raw config, config, duration and upload-failed flag files all share the video_images/<index>
     * folder of a record.
     */
    @JvmStatic
    internal fun getConfigRawFile(makeFolders: Boolean, sessionKey: String, index: Int) =
        getVideoImagesFile(false, makeFolders, sessionKey, index.toString(), CFG_RAW_FILE_NAME)

    internal fun getUploadFailedFlagFile(makeFolders: Boolean, sessionKey: String, index: Int) =
        getVideoImagesFile(false, makeFolders, sessionKey, index.toString(), UPLOAD_FAILED_FLAG_FILE_NAME)

    internal fun getConfigFile(makeFolders: Boolean, sessionKey: String, index: Int) =
        getVideoImagesFile(false, makeFolders, sessionKey, index.toString(), CFG_FILE_NAME)

    internal fun getConfigDurationFile(makeFolders: Boolean, sessionKey: String, recordNumber: String) =
        getVideoImagesFile(
            false,
            makeFolders,
            sessionKey,
            recordNumber,
            CFG_DURATION_FILE_NAME,
        )

    /**
     * pathParts holds Strings plus the vararg arrays the getters pass along, which
     * flattenPathParts opens by one level. With makeFolders the folders exist before the File is
     * returned, so a later write does not fail on a missing parent.
     */
    internal fun getSessionPathFile(
        isFolder: Boolean,
        makeFolders: Boolean,
        vararg pathParts: Any,
    ): File {
        return getSessionPath(isFolder, pathParts.asList()).also {
            if (makeFolders) {
                ensureFolderExists(isFolder, it)
            }
        }.let { path -> File(path) }
    }

    /**
     * E.g. isFolder=false with parts ["abc", "video_images", ["3", "12.jpg"]] gives
     * <files>/sessions/abc/video_images/3/12.jpg; isFolder=true adds a trailing separator.
     */
    internal fun getSessionPath(isFolder: Boolean, pathParts: List<Any>): String {
        return StringBuilder().append(sessionsRootPath).apply {
            for (part in flattenPathParts(pathParts)) {
                append(separator)
                append(part)
            }
            if (isFolder) {
                append(separator)
            }
        }.toString()
    }

    // Collects string parts, expanding arrays by one level
    private fun flattenPathParts(pathParts: List<Any>): Array<String> {
        val parts = ArrayList<String>()
        for (part in pathParts) {
            // Parts that are neither a String nor an array are dropped, as are non-String array
            // items and nested arrays, so numbers must be passed through toString first.
            if (part is String) {
                parts.add(part)
            } else if (part is Array<*>) {
                for (item in part) {
                    if (item is String) {
                        parts.add(item)
                    }
                }
            }
        }
        return parts.toTypedArray()
    }

    private fun withTrailingSeparator(isFolder: Boolean, path: String): String {
        // for folder - all path
        // for file - only path without last component
        return if (isFolder)
            path
        else
            path.substringBeforeLast(separator) + separator
    }

    /** Makes the sessions folder and checks that the stored files and prefs still belong together. */
    fun initialize() {
        // The root is created before the check so later session paths always have it.
        ensureFolderExists(true, sessionsRootPath)
        checkConsistency()
    }

    /**
     * Runs only while prefs mark the check pending and marks it done afterwards whether or not
     * data was wiped, so a second call just logs that it was already checked.
     */
    fun checkConsistency() =
        if (SDKPrefs.prefs.isCheckPending()) {
            if (SDKPrefs.prefs.isConsistent() && isSdkFolderConsistent()) {
                Logger.info(LogAspect.CONSISTENCY, TAG_CONSISTENCY, MSG_CONSISTENT)
            } else {
                Logger.warning(LogAspect.CONSISTENCY, TAG_CONSISTENCY, MSG_INCONSISTENT)
                // Prefs are cleared before the folders are deleted, and the check is marked done
                // after clearAll, so the wipe cannot undo that mark.
                SDKPrefs.prefs.clearAll()
                deleteAllSessions()
            }
            SDKPrefs.prefs.markConsistencyChecked()
        } else {
            Logger.info(LogAspect.CONSISTENCY, TAG_CONSISTENCY, MSG_ALREADY_CHECKED)
        }

    // Validates the raw config of the first session's first video file group against the current device config
    private fun isSdkFolderConsistent(): Boolean {
        var consistent = true
        // Only the first entry listFiles returns is sampled, and listFiles has no defined order. A
        // missing folder, missing raw config or unreadable file all leave the result consistent.
        File(sessionsRootPath).listFiles()?.firstOrNull()?.let {
            val sessionVideoImagesFolder = File(it, VID_IMGS)

            sessionVideoImagesFolder.listFiles()?.firstOrNull()?.let { session ->
                val configRawFile = File(session, CFG_RAW_FILE_NAME)

                FileStore.readFileText(configRawFile)?.let { configRawFileJSONStr ->
                    if (ConfigValidator.validator.isValid(
                            configRawFileJSONStr,
                            DeviceConfigProvider()
                        ).not()
                    ) {
                        consistent = false
                    }
                }
            }
        }
        return consistent
    }

    fun markUploadFailed(sessionKey: String, index: Int) {
        // makeFolders is false, so the record folder must already exist or the failed write is
        // only logged.
        writeText(
            "true",
            getUploadFailedFlagFile(
                false,
                sessionKey,
                index,
            )
        )
    }

    fun isUploadFailed(sessionKey: String, index: Int): Boolean {
        // Case-insensitive, so "TRUE" also counts; a missing file or any other text means not
        // failed.
        return when (readUploadFailedFlag(sessionKey, index)?.lowercase()) {
            "true" -> true
            else -> false
        }
    }

    internal fun readUploadFailedFlag(sessionKey: String, index: Int): String? {
        return readFileText(
            getUploadFailedFlagFile(
                false,
                sessionKey,
                index,
            )
        )
    }

    internal fun <T> loadCachedObject(cacheFile: File, desiredClass: Class<T>): T? {
        // Returns null for a missing file, a failed read or a failed parse, each logged.
        return readFileText(cacheFile)?.let { cachedObject ->
            Logger.info(
                LogAspect.PRIVATE,
                TAG_CACHE,
                "Load object from cache: desiredClass=[${desiredClass.simpleName}] filePath=[${cacheFile.path}]"
            )
            Logger.debug(
                LogAspect.PRIVATE,
                TAG_CACHE,
                "Cached object content:\n$cachedObject"
            )
            try {
                AppComponents.jsonClassParser().parse(
                    cachedObject,
                    desiredClass,
                )
            } catch (e: Exception) {
                LogUtil.logException(LogAspect.PRIVATE, TAG_FILE_UTIL, e)
                null
            }
        }
    }

    internal fun fileExists(file: File): Boolean {
        // Any exception thrown by exists(), such as a SecurityException, yields false.
        return try {
            Logger.info(
                LogAspect.PRIVATE,
                TAG_FILE_UTIL,
                "Check if file exists: file=[${file.name} (${file.path})] exists=[${file.exists()}]"
            )
            file.exists()
        } catch (e: Exception) {
            LogUtil.logException(LogAspect.PRIVATE, TAG_FILE_UTIL, e)
            false
        }
    }

    private const val MSG_INCONSISTENT = "SDK files and preferences are inconsistent -> removing all"
    private const val MSG_CONSISTENT = "SDK files and preferences are consistent."
    private const val MSG_ALREADY_CHECKED = "SDK files and preferences consistency already checked."

    private const val TAG_CACHE = "Cache"
    private const val TAG_CONSISTENCY = "Consistency"
    private const val TAG_FILE_UTIL = "FileUtil"
    private const val LOG_TAG_MEMORY = "Memory"
}
