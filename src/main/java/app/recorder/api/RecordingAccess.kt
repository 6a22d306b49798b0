package app.recorder.api

import app.api.model.CheckResponse
import app.config.services.AppComponents
import session.CacheHandler
import session.SessionHandler

/**
 * The sessions that server calls work on: the live session of [sessionHandler], or, when
 * `isRecording` is true, the cached session that [recordingStore] sends again.
 */
abstract class RecordingAccess {

    protected val recordingStore: CacheHandler by lazy { AppComponents.cacheHandler() }

    protected val sessionHandler: SessionHandler by lazy { AppComponents.sessionHandler() }

    /** The check response of the cached session when [isRecording], else of the live session. */
    protected fun getCheckResponse(isRecording: Boolean): CheckResponse? =
        if (isRecording) recordingStore.getCheckResponse() else sessionHandler.getSessionByKey()?.checkResponse
}
