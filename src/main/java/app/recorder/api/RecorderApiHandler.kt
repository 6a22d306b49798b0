/*
 * Drives the session handshake with the recorder backend: a check call, then a lookup call, then
 * an update call and an environment event. updateSession posts the check. A reply with a visitor
 * id is stored in SdkState, the session key store and the options, then chains into
 * sendSessionRequest. That request's lookup reply goes to sessionHandler or recordingStore, chosen
 * by the isRecording flag, and the non-recording path continues into initSession. A failed check
 * or lookup either reports an upload error while recording or schedules one delayed retry. The two
 * callback classes set the isFallback and isInitialized flags in SdkState.SessionProvider.
 */
package app.recorder.api

import android.os.Handler
import app.api.ApiCallback
import app.api.RecorderApi
import app.api.model.CheckRequest
import app.api.model.CheckResponse
import app.api.model.EventPayload
import app.api.model.GeneralResponse
import app.api.model.InitRequest
import app.api.model.InitResponse
import app.api.model.UpdateRequest
import app.common.TrackingManager
import app.common.environment.EnvironmentInfo
import app.sdk.lib.core.util.log.Logger
import app.config.SdkState
import app.config.options.OptionsManager
import app.config.services.AppComponents
import app.net.request.NameValuePair
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import session.SessionInstance
import session.SessionKeyStore
import java.util.concurrent.TimeUnit

/**
 * Uses recordingStore, sessionHandler and getCheckResponse inherited from RecordingAccess; every
 * request is asynchronous, so each step continues from the previous call's callback instead of
 * returning a value.
 */
class RecorderApiHandler : RecordingAccess() {

    /**
     * Resolved on first use, so AppComponents must be able to provide it by the time the first
     * request is sent.
     */
    private val api: RecorderApi by lazy {
        AppComponents.provideRecorderApi()
    }

    private val sessionStore: SessionKeyStore by lazy {
        AppComponents.provideSessionKeyStore()
    }

    /**
     * Shared fallback for a check call that failed, or that came back without a visitor id while
     * recording is enabled.
     */
    private fun onCheckRestFailed(isRecording: Boolean) {
        Logger.error(LogAspect.PRIVATE, "RecorderApiHandler", "Check rest call failed and trying to fallback!")

        if (isRecording) {
            recordingStore.uploadError()
        } else {
            // A retry is scheduled only while a session exists and none is pending; Handler()
            // binds to the looper of the thread running this code.
            if (sessionHandler.getSessionByKey() != null && !sessionHandler.hasPendingSessions()) {
                Handler().postDelayed(createCheckTask(), FALLBACK_DELAY_MS)
            }
        }
    }

    /**
     * The conditions are tested again when the task runs, because the session may have ended or
     * pending sessions may have appeared during the 4000 ms delay.
     */
    private fun createCheckTask(): Runnable {
        return Runnable {
            if (sessionHandler.getSessionByKey() != null
                && sessionHandler.hasPendingSessions().not()
            ) {
                sessionHandler.onRecordOrderChanged("0")
            }
        }
    }

    /**
     * Returns true when any prerequisite for the environment event is missing: a non-empty stored
     * value for the current session id, a non-empty visitor id, a non-fallback state or API
     * consent. A null consent counts as no consent.
     */
    private fun shouldInitSession(): Boolean {

        val isSessionPresent = sessionStore.getSessionValue(sessionHandler.getSessionId())?.isNotEmpty() ?: false
        val isVidPresent = SdkState.SessionProvider.visitorId?.isNotEmpty() ?: false
        val isFallbackUsed = SdkState.SessionProvider.isFallback

        val visitorConsent = SdkState.SessionProvider.consent?.api ?: false


        if (!isSessionPresent || !isVidPresent || isFallbackUsed || !visitorConsent) {
            return true
        }

        return false
    }

    /**
     * Starts the handshake for sessionName; the stored value for that name is sent as the session
     * key, even when it is null.
     */
    fun updateSession(isRecording: Boolean, sessionName: String) {
        val checkRequest = CheckRequest(
                SdkState.SessionProvider.apiKey,
                sessionStore.getSessionValue(sessionName),
                SdkState.SessionProvider.visitorId,
                SdkState.SessionProvider.sessionProps,
                // a blank value is sent as null
                "".takeUnless { it.isBlank() }
        )

        api.check(
            checkRequest,
            ApiCallback<CheckResponse>(object : ApiCallback.ResponseCallback<CheckResponse> {
                override fun onSuccess(response: CheckResponse) {
                    // Three outcomes: a visitor id goes on to handleCheckResult; no visitor id
                    // with recording enabled is treated as a failure; no visitor id with recording
                    // disabled only stores the response, so no session is started.
                    if (response.visitorId != null || response.isRecordingEnabled) {
                        if (response.visitorId == null) {
                            onCheckRestFailed(isRecording)
                            return
                        }
                        handleCheckResult(isRecording, response, sessionName)
                        return
                    }
                    handleResponse(response, isRecording)
                }

                override fun onFailure() {
                    onCheckRestFailed(isRecording)
                }
            })
        )
    }

    /**
     * Sends the update call only if the SDK is ready and the current session already holds a check
     * response; otherwise the call does nothing.
     */
    fun initSession() {
        val sessionInstance = sessionHandler.getSessionByKey()
        if (isSessionMissing(sessionInstance)) {
            return
        }

        // isSessionMissing has already excluded a null sessionInstance.
        val updateRequest = buildUpdateRequest(sessionInstance!!)
        if(updateRequest != null) {
            api.update(updateRequest, ApiCallback<GeneralResponse>(FallbackSuccessCallback()))
        }
    }

    /**
     * A fresh start always uses record order "0"; retries reuse the order they were given.
     */
    fun startSession(isRecording: Boolean, sessionName: String) {
        sendSessionRequest(isRecording, sessionName, "0")
    }

    /**
     * Sends the environment properties event only when every session prerequisite holds; a
     * successful send marks the SDK initialized.
     */
    fun sendEnvironmentInfo() {
        val vid = sessionStore.getSessionValue(sessionHandler.getSessionId())

        if (shouldInitSession()) {
            return
        }

        if (vid != null) {
            val sessionEventProps =
                EnvironmentInfo.buildProperties(
                    SdkState.SessionProvider.context,
                    SdkState.SessionProvider.sessionProps,
                    true
                )

            val request = EventPayload(
                vid,
                SdkState.SessionProvider.visitorId,
                sessionEventProps
            )

            api.sendEvent(request,
                ApiCallback<GeneralResponse>(InitSuccessCallback())
            )
        }
    }

    /**
     * Does nothing when there is no check response or no stored visitor key for sessionName. The
     * pair holds the lookup body and its lookup=find and sid query parameters.
     */
    fun sendSessionRequest(isRecording: Boolean, sessionName: String, recordOrder: String) {
        val sessionRequest: Pair<InitRequest, List<NameValuePair>>? = buildSessionRequest(isRecording, sessionName)
        if(sessionRequest == null) {
            return
        }
        api.lookup(sessionRequest.first, sessionRequest.second, ApiCallback<InitResponse>(object : ApiCallback.ResponseCallback<InitResponse> {
            override fun onSuccess(response: InitResponse) {
                val newSid = response.sid

                // A reply missing either rid or sid is handled the same way as a failed call.
                if (response.rid == null || newSid == null) {
                    onInitRestFailed(isRecording, recordOrder)
                } else {
                    // lastSid is the sid this request sent. It is "" when no current session id
                    // was known, so in that case any returned sid is logged as different.
                    val lastSid = sessionRequest.second.find {
                                it.name == "sid"
                            }?.value

                    handleSessionResponse(isRecording, recordOrder, response, lastSid)
                }
            }

            override fun onFailure() {
                onInitRestFailed(isRecording, recordOrder)
            }
        }))
    }

    /**
     * Mirrors onCheckRestFailed for the lookup call, but carries recordOrder so that the retry
     * resumes the same order.
     */
    private fun onInitRestFailed(isRecording: Boolean, recordOrder: String) {
        Logger.error(LogAspect.PRIVATE, "RecorderApiHandler", "Init rest call failed and trying to fallback!")

        if (isRecording) {
            recordingStore.uploadError()
        } else {
            if (sessionHandler.getSessionByKey() != null && !sessionHandler.hasPendingSessions()) {
                Handler().postDelayed(createRetryTask(recordOrder), FALLBACK_DELAY_MS)
            }
        }
    }

    private fun createRetryTask(recordOrder: String): Runnable {
        return Runnable {
            if (sessionHandler.getSessionByKey() != null
                    && !sessionHandler.hasPendingSessions()
            ) {
                sessionHandler.onRecordOrderChanged(recordOrder)
            }
        }
    }

    /**
     * Also true while the SDK state is not ready, which turns initSession into a no-op.
     */
    private fun isSessionMissing(sessionInstance: SessionInstance?): Boolean {
        return !SdkState.SessionProvider.isReady || sessionInstance == null || sessionInstance.checkResponse == null
    }

    private fun buildUpdateRequest(sessionInstance: SessionInstance): UpdateRequest? {

        val initToken = sessionInstance.initToken
        val visitorId = sessionInstance.checkResponse?.visitorId

        // Both values must be non-empty; if either is missing, no update is sent.
        if (!initToken.isNullOrEmpty() && !visitorId.isNullOrEmpty()) {
            return UpdateRequest(
                    visitorId,
                    initToken,
                    SdkState.SessionProvider.referer,
                    SdkState.SessionProvider.refererSource
            )
        }

        return null
    }

    /**
     * Order matters: the response and visitor id are stored and the options applied before
     * sendEnvironmentInfo and startSession read them back from SdkState and the session store.
     */
    private fun handleCheckResult(isRecording: Boolean, checkResponse: CheckResponse, sessionName: String) {
        SdkState.SessionProvider.setCheckResponse(checkResponse)
        val visitorId = checkResponse.visitorId
        if (visitorId != null) {
            sessionStore.storeVid(visitorId, sessionName)
        }

        OptionsManager.update(checkResponse.options)
        TrackingManager.applySettings(checkResponse.options)

        if (!isRecording) {
            sessionHandler.handleCheckResponse(checkResponse)
        } else {
            recordingStore.setCheckResponse(checkResponse)
        }
        sendEnvironmentInfo()

        startSession(isRecording, sessionName)
    }

    /**
     * While recording, the session id comes from recordingStore. Otherwise it comes from
     * sessionHandler's name, falling back to the stored init response's sid.
     */
    private fun buildSessionRequest(isRecording: Boolean, sessionName: String): Pair<InitRequest, List<NameValuePair>>? {
        val checkResponse: CheckResponse? = getCheckResponse(isRecording)
        if (checkResponse != null) {
            val sessionId =
                    if(isRecording) {
                        recordingStore.getCurrentSessionId()
                    } else {
                        sessionHandler.getSessionName() ?:
                                SdkState.SessionProvider.getInitResponse()?.sid
                    }


            val visitorKey = sessionStore.getSessionValue(sessionName)
            // This is the key that handleCheckResult stored under sessionName.
            if (visitorKey != null) {
                return Pair(InitRequest(
                        SdkState.SessionProvider.apiKey,
                        visitorKey,
                        checkResponse.recording?.writerHost
                ), listOf(
                        NameValuePair(
                                "lookup",
                                "find"),
                        NameValuePair(
                                "sid",
                                sessionId ?: ""))
                )
            }
        }

        return null
    }

    /**
     * A changed SID is only logged; the new response is still applied.
     */
    private fun handleSessionResponse(isRecording: Boolean, recordOrder: String, response: InitResponse, lastSid: String?) {
        if (lastSid != response.sid) {
            Logger.error(
                    LogAspect.REST,
                    "RecorderApiHandler",
                    "Server returned different SID: " + "lastSid=[" + (lastSid
                            ?: "null") + "] newSid=[" + response.sid + ']'
            )
        }
        // Non-recording sessions store the response globally and then try the update call;
        // recording sessions hand it only to recordingStore.
        if (!isRecording) {
            SdkState.SessionProvider.setInitResponse(response)
            sessionHandler.handleInitResponse(response, recordOrder)
            initSession()
            return
        }
        recordingStore.setInitResponse(response, recordOrder)
    }

    /**
     * Used when the check reply has no visitor id and recording is disabled; it stores the
     * response without starting a session.
     */
    private fun handleResponse(checkResponse: CheckResponse, isRecording: Boolean) {
        SdkState.SessionProvider.setCheckResponse(checkResponse)
        if (!isRecording) {
            sessionHandler.handleCheckResponse(checkResponse)
        } else {
            recordingStore.setCheckResponse(checkResponse)
        }
    }

    companion object {
        /**
         * 4 seconds, that is 4000 ms, before a fallback retry runs.
         */
        private val FALLBACK_DELAY_MS: Long = TimeUnit.SECONDS.toMillis(4)
    }

    /**
     * Clears the fallback flag after a successful update; a failure is ignored and leaves the flag
     * set.
     */
    private class FallbackSuccessCallback : ApiCallback.ResponseCallback<GeneralResponse> {
        override fun onSuccess(response: GeneralResponse) {
            SdkState.SessionProvider.isFallback = false
        }

        override fun onFailure() {}
    }

    /**
     * Marks the SDK initialized once the environment event is accepted; a failure leaves the flag
     * unchanged.
     */
    private class InitSuccessCallback : ApiCallback.ResponseCallback<GeneralResponse> {
        override fun onSuccess(response: GeneralResponse) {
            SdkState.SessionProvider.isInitialized = true
        }

        override fun onFailure() {}
    }
}
