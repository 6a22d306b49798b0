package app.screenshot.providers

import app.api.model.RecordData
import app.config.services.AppComponents

/**
 * Uploads a record whose earlier upload failed and whose data file (session.txt) is gone: its
 * frames, with a summary built from the frames' times.
 */
class FailedUploadService {
    private val uploadQueue by lazy { AppComponents.uploadQueue() }

    fun uploadFailedRecord(sessionName: String, isPermanent: Boolean, recordIndex: Int) {
        val frames = uploadQueue.frames(sessionName, recordIndex.toString())
        val times = frames.map { it.lastModified() }.ifEmpty { listOf(System.currentTimeMillis()) }
        val recordData = RecordData(recordIndex.toString(), times.min(), times.max() - times.min())
        // without the data file the record part is an empty JSON object
        uploadQueue.send(sessionName, isPermanent, recordIndex.toString(), recordData, "{}") { success ->
            if (isPermanent) AppComponents.cacheHandler().recordingUploaded(success)
        }
    }
}
