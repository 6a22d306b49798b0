package app.recorder.api

import app.api.ApiCallback
import app.api.model.GeneralResponse
import app.api.model.RecordData
import app.config.services.AppComponents
import app.net.request.NameValuePair
import app.sdk.lib.core.util.log.Logger
import app.storage.file.FileStore
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import org.json.JSONObject
import java.io.File

/**
 * Sends closed records (summary, session.txt and frames) to the writer host that their session's
 * check response names, and removes their files once the server has them.
 */
class UploadQueue {
    private val api by lazy { AppComponents.provideRecorderApi() }
    private val cacheHandler by lazy { AppComponents.cacheHandler() }
    private val sessionHandler by lazy { AppComponents.sessionHandler() }

    // records being sent, as "session/record"
    private val sending = hashSetOf<String>()
    // cached sessions that had a failed upload since their uploads began
    private val failedSessions = hashSetOf<String>()

    /**
     * Uploads a closed record once it has its init response. [isPermanent] marks a session cached
     * by an earlier run, whose responses and outcomes belong to the CacheHandler.
     */
    fun uploadRecord(sessionName: String, isPermanent: Boolean, recordId: String) {
        val record = FileStore.readFileText(FileStore.getSessionFileByRecord(false, sessionName, recordId)) ?: return
        send(sessionName, isPermanent, recordId, RecordData.fromJson(recordId, JSONObject(record)), record) { success ->
            if (!success) FileStore.markUploadFailed(sessionName, recordId.toInt())
            if (isPermanent) reportCached(sessionName, success)
        }
    }

    /** Uploads, or retries, every closed record of this run's sessions. */
    fun uploadPending() {
        File(FileStore.sessionsRootPath).listFiles()?.map { it.name }
            ?.filter { sessionHandler.getSessionByKey(it)?.sessionName == it }
            ?.forEach { name ->
                FileStore.getSessionFile(true, false, name).listFiles()?.forEach { uploadRecord(name, false, it.name) }
            }
    }

    /** The record's frames (video_images/N/M.jpg) in order. */
    internal fun frames(sessionName: String, recordId: String): List<File> =
        FileStore.getVideoImagesFile(true, false, sessionName, recordId)
            .listFiles { file -> file.name.endsWith(".jpg") }
            ?.sortedBy { it.nameWithoutExtension.toIntOrNull() } ?: emptyList()

    /**
     * Sends a record with its frames and, on success, removes its files; [onDone] gets the outcome.
     * A record that lacks its check or init response is not sent and counts as failed; one being
     * sent already is left to that send.
     */
    internal fun send(sessionName: String, isPermanent: Boolean, recordId: String, recordData: RecordData, record: String, onDone: (Boolean) -> Unit) {
        val session = if (isPermanent) null else sessionHandler.getSessionByKey(sessionName)
        val checkResponse = if (isPermanent) cacheHandler.getCheckResponse() else session?.checkResponse
        val initResponse = if (isPermanent) cacheHandler.getInitResponse(recordId) else session?.getInitResponse(recordId)
        val writerHost = checkResponse?.recording?.writerHost
        if (writerHost == null || initResponse == null) return onDone(false)
        if (!sending.add("$sessionName/$recordId")) return
        val query = listOf(
            NameValuePair("sid", initResponse.sid ?: ""),
            NameValuePair("rid", initResponse.rid ?: ""),
            NameValuePair("vid", checkResponse.visitorId ?: ""),
            NameValuePair("index", recordId)
        )
        Logger.log(LogAspect.PRIVATE, TAG, "Uploading record: session=[$sessionName] record=[$recordId]")
        api.upload(writerHost, query, recordData, record, frames(sessionName, recordId), ApiCallback(object : ApiCallback.ResponseCallback<GeneralResponse> {
            override fun onSuccess(response: GeneralResponse) = done(response.isOk())

            override fun onFailure() = done(false)

            private fun done(success: Boolean) {
                Logger.log(LogAspect.PRIVATE, TAG, "Record uploaded: session=[$sessionName] record=[$recordId] success=[$success]")
                sending.remove("$sessionName/$recordId")
                if (success) {
                    FileStore.deleteFile(FileStore.getSessionFile(true, false, sessionName, recordId))
                    FileStore.deleteFile(FileStore.getVideoImagesFile(true, false, sessionName, recordId))
                }
                onDone(success)
            }
        }))
    }

    // Once a cached session's last upload ends: all done deletes the session, a failure leaves it
    // for the next start and moves on to the next cached session.
    private fun reportCached(sessionName: String, success: Boolean) {
        if (!success) failedSessions.add(sessionName)
        if (sending.any { it.startsWith("$sessionName/") }) return
        if (failedSessions.remove(sessionName)) cacheHandler.uploadError() else cacheHandler.recordingDataUploaded(true)
    }

    companion object {
        private const val TAG = "UploadQueue"
    }
}
