/*
 * Keeps the cached state of one stored session and drives its upload. Construction loads the saved
 * check response and per-recording init responses from disk. Without a check response,
 * checkSession requests a session update. With one, it gathers recordings whose uploads failed and
 * requests settings for any that have no init response. Each setInitResponse saves its response
 * and re-runs that check, so uploading starts once every recording has settings. deleteCachedData
 * ends the session's turn by telling CacheHandler to move on.
 */
package session

import android.os.Build
import app.api.model.CheckResponse
import app.api.model.InitResponse
import app.config.services.AppComponents
import app.recorder.api.RecorderApiHandler
import app.recorder.api.UploadQueue
import app.screenshot.providers.FailedUploadService
import app.storage.file.FileStore
import app.sdk.lib.core.util.log.Logger
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import java.io.File
import java.io.FileFilter

class CachedSession(private val sessionName: String) {
    private val cacheHandler: CacheHandler by lazy { AppComponents.cacheHandler() }
    private val recorderApiHandler: RecorderApiHandler by lazy { AppComponents.recorderApiHandler() }
    private val failedUploadService: FailedUploadService by lazy { AppComponents.failedUploadService() }
    private val uploadQueue: UploadQueue by lazy { AppComponents.uploadQueue() }
    private val sessionKeyStore: SessionKeyStore by lazy { AppComponents.sessionKeyStore() }

    private var checkResponse: CheckResponse? = null
    private var responseToken: String? = null
    /**
     * Keyed by recording file name; filled from disk at construction and by setInitResponse.
     */
    private val initResponses: HashMap<String, InitResponse> = hashMapOf()
    /**
     * A set, so repeated checks add no duplicate names.
     */
    private val recordedFileNames: HashSet<String> = hashSetOf()

    init {
        // load check/init responses
        loadConfigFiles()
    }

    fun checkSession() {
        if (checkResponse == null) {
            recorderApiHandler.updateSession(isRecording = true, sessionName = sessionName)
        } else {
            checkRecordSettings()
        }
    }

    private fun checkRecordSettings() {
        // process recorded files
        if (FileStore.isFolderWorthHandling(FileStore.getVideoImagesFile(true, false, sessionName))) {
            FileStore.getVideoImagesFile(false, true, sessionName).listUploadFailedFiles()?.let { recordedFiles ->
                recordedFiles.forEach { file ->
                    Logger.log(LogAspect.PRIVATE, TAG, "Adding video to hash: name=[${file.name}] path=[${file.path}]")
                    recordedFileNames.add(file.name)
                }
            }
        }
        // request settings for eligible files
        var allSettingsFound = true
        recordedFileNames.forEach { key ->
            Logger.log(LogAspect.PRIVATE, TAG, "checkRecordSetting(): checking key=[$key]")
            if (!initResponses.containsKey(key)) {
                Logger.log(LogAspect.PRIVATE, TAG, "checkRecordSetting(): there is no recording setting for key=[$key]")
                recorderApiHandler.sendSessionRequest(true, sessionName, key)
                allSettingsFound = false
            }
        }
        if (allSettingsFound) {
            uploadPendingRecords()
        }
    }

    private fun isUploadEnabled(): Boolean {
        // Example: a null check response on API 17 disables upload, since JELLY_BEAN_MR2 is 18.
        return (checkResponse == null || checkResponse?.isRecordingEnabled == true) && Build.VERSION.SDK_INT >= API_MIN
    }

    private fun loadConfigFiles() {
        Logger.log(LogAspect.PRIVATE, TAG, "loadConfigFiles()")
        FileStore.loadCachedObject(FileStore.getSessionInitInfoFile(false, sessionName), CheckResponse::class.java).also { checkResponse = it }
        // Each non-txt entry names a recording; its init response is kept only when loading
        // returns non-null.
        FileStore.getSessionSettingFile(true, true, sessionName)
            .listFiles(NonTxtFileFilter)?.forEachIndexed { _, file ->
                FileStore
                    .loadCachedObject(FileStore.getSessionRecordingInfoFile(false, sessionName, file.name), InitResponse::class.java)
                    .also { initResponse ->
                        Logger.log(LogAspect.PRIVATE, TAG, "Adding initResponses to hash: name=[${file.name}] path=[${file.path}]")
                        if (initResponse != null) {
                            initResponses[file.name] = initResponse
                        }
                    }
            }
    }

    fun deleteCachedData() {
        Logger.log(LogAspect.PRIVATE, TAG, "deleteCachedDataAndNotify()")

        FileStore.deleteFile(FileStore.getSessionPartFile(true, false, sessionName))
        sessionKeyStore.removeSessionKey(sessionName)
        // Hands control back to the queue, so any caller of this method ends this session's turn.
        cacheHandler.processNextSession()
    }

    fun clearSessionFiles() {
        FileStore.deleteFile(FileStore.getVideoImagesFile(true, false, sessionName))
    }

    fun getCheckResponseValue(): CheckResponse? = checkResponse

    fun getResponseTokenValue(): String? = responseToken

    fun uploadPendingRecords() {
        // upload only if recording is enabled and there are recorded files
        if (isUploadEnabled() && FileStore.isFolderWorthHandling(FileStore.getVideoImagesFile(true, false, sessionName))) {
            val recordingDirectory = FileStore.getVideoImagesFile(true, true, sessionName)
            val fileNames = recordingDirectory.listUploadFailedFiles()?.map { it.name } ?: return

            // records without a data file are handed to the failed upload service first
            var olderFound = false
            fileNames.forEach {
                if (!FileStore.fileExists(FileStore.getSessionFileByRecord(false, sessionName, it))) {
                    failedUploadService.uploadFailedRecord(sessionName, true, it.toInt())
                    olderFound = true
                }
            }
            if (olderFound) {
                return
            }

            // upload records whose data file exists
            fileNames.forEach {
                if (FileStore.fileExists(FileStore.getSessionFileByRecord(false, sessionName, it))) {
                    uploadQueue.uploadRecord(sessionName = sessionName, isPermanent = true, recordId = it)
                }
            }
        } else {
            // clean cached files and metadata if uploading is disabled or nothing was recorded
            clearSessionFiles()
            deleteCachedData()
        }
    }

    /**
     * Names are parsed with toInt, so a non-numeric name throws NumberFormatException.
     */
    fun File.listUploadFailedFiles(): Array<File>? =
        this.listFiles { file -> FileStore.isUploadFailed(sessionName, file.name.toInt()) }

    fun setCheckResponse(checkResponse: CheckResponse) {
        this.checkResponse = checkResponse
        // save check response
        FileStore.writeJson(checkResponse.toJson(), FileStore.getSessionInitInfoFile(true, sessionName))
    }

    fun setInitResponse(initResponse: InitResponse, key: String) {
        this.initResponses[key] = initResponse
        // The latest init response's sid becomes the token that CacheHandler.getCurrentSessionId
        // returns.
        this.responseToken = initResponse.sid
        // save init response
        FileStore.writeJson(initResponse.toJson(), FileStore.getSessionRecordingInfoFile(true, sessionName, key))
        // Starts the upload if this was the last missing setting; otherwise it requests again
        // every setting still absent.
        checkRecordSettings()
    }

    fun getInitResponse(key: String): InitResponse? = this.initResponses[key]

    companion object Defaults {
        private const val API_MIN = Build.VERSION_CODES.JELLY_BEAN_MR2
        private const val TAG: String = "CachedSessionInstance"
    }

    object NonTxtFileFilter : FileFilter {
        override fun accept(file: File): Boolean {
            // Matches any name ending in txt, dot or not, so both a.txt and atxt are skipped.
            return file.name.endsWith("txt").not()
        }
    }
}
