/*
 * Works through cached sessions one at a time. loadCachedSessions queues every entry name under
 * the sessions root, and processNextSession takes the head, holds it as currentSession and starts
 * its check. The upload callbacks below either retry the current session's uploads or let it
 * delete its data. Deleting the data calls processNextSession again, so sessions run strictly in
 * sequence. The getters return null until a session has started.
 */
package session

import app.api.model.CheckResponse
import app.api.model.InitResponse
import app.config.services.AppComponents
import app.storage.file.FileStore
import app.sdk.lib.core.util.log.Logger
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import java.io.File

class CacheHandler {
    val components: SessionComponents by lazy { AppComponents.sessionComponents() }
    /**
     * Stays null when the sessions root is missing or cannot be listed, so processNextSession then
     * does nothing.
     */
    private var sessionNames: MutableList<String>? = null

    private var currentSession: CachedSession? = null
    /**
     * Lets loadCachedSessions run only once per instance; later calls return at once.
     */
    private var initialized: Boolean = false

    fun getCurrentSessionId(): String? = currentSession?.getResponseTokenValue()
    fun getCheckResponse(): CheckResponse? = currentSession?.getCheckResponseValue()

    private fun processCachedSession(sessionName: String) {
        Logger.log(LogAspect.PRIVATE, TAG, "processCachedSession(): would handle sessionName=[$sessionName]")
        CachedSession(sessionName).also {
            currentSession = it
        }.checkSession()
    }

    fun loadCachedSessions() {
        if (initialized) return
        initialized = true
        File(FileStore.sessionsRootPath).takeIf { it.exists() }?.listFiles()?.let {
            sessionNames = mutableListOf()
            it.forEach { sessionFile ->
                Logger.log(LogAspect.PRIVATE, TAG, "checkCachedSessions(): looking at file=[${sessionFile.name}]")
                sessionNames?.add(sessionFile.name)
            }
        }
        processNextSession()
    }

    fun processNextSession() {
        sessionNames?.takeIf { it.isNotEmpty() }?.let {
            // Taking index 0 keeps the listFiles order, and removing the name means each one is
            // processed at most once.
            processCachedSession(it.removeAt(0))
        }
    }

    fun uploadError() {
        Logger.log(LogAspect.PRIVATE, TAG, "uploadError()")
        // Moves on without deleting the current session's files.
        processNextSession()
    }

    fun recordingUploaded(success: Boolean) {
        // On success the session goes on with its remaining records. On failure its images and
        // cached data are deleted, which also advances the queue.
        if (success) {
            currentSession?.uploadPendingRecords()
        } else {
            currentSession?.clearSessionFiles()
            currentSession?.deleteCachedData()
        }
    }

    fun recordingDataUploaded(success: Boolean) {
        Logger.log(LogAspect.PRIVATE, TAG, "recordingDataUploaded()")
        // Success deletes the cached data and advances; failure retries the same session's pending
        // uploads.
        if (success) {
            currentSession?.deleteCachedData()
        } else {
            currentSession?.uploadPendingRecords()
        }
    }

    fun setCheckResponse(checkResponse: CheckResponse) {
        Logger.log(LogAspect.PRIVATE, TAG, "setCheckResponse()")
        currentSession?.setCheckResponse(checkResponse)
    }

    fun setInitResponse(initResponse: InitResponse, key: String) {
        Logger.log(LogAspect.PRIVATE, TAG, "setInitResponse()")
        currentSession?.setInitResponse(initResponse, key)
    }

    fun getInitResponse(key: String): InitResponse? {
        return currentSession?.getInitResponse(key)
    }

    companion object Defaults {
        private const val TAG: String = "CacheHandler"
    }
}
