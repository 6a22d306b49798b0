package network.intercept

import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import app.config.SdkState
import app.config.services.AppComponents
import session.SessionHandler
import app.device.DeviceConfig
import network.intercept.model.InterceptedRequest
import network.intercept.parser.RequestParser
import app.sdk.lib.core.util.log.Logger

/**
 * Hands the intercepted network requests on to the session while network recording is on
 */
internal class InterceptHelper {

    /**
     * Resolved from AppComponents on first use, so creating the helper does not need the
     * components to be ready; interceptAndNotify is its only reader here.
     */
    val sessionHandler: SessionHandler by lazy { AppComponents.sessionHandler() }

    val deviceConfig: DeviceConfig by lazy { AppComponents.deviceConfig() }

    /**
     * Shared path for both outcomes: wraps the two timestamps, the outcome label and the parser
     * into one InterceptedRequest and hands it to the session handler.
     */
    private fun interceptAndNotify(startTime: Long, endTime: Long, requestState: String, requestParser: RequestParser) {
        val interceptedRequest = InterceptedRequest(startTime, endTime, requestState, requestParser)
        sessionHandler.trackInterceptedRequest(interceptedRequest)
    }

    internal fun interceptError(startTime: Long, endTime: Long, requestParser: RequestParser) {
        // A missing recording configuration counts as recording off, so nothing is tracked until a
        // configuration with recordNetwork set to true exists.
        val isInterceptEnabled =
                SdkState.recordingConfiguration()?.recordNetwork ?: false
        if (isInterceptEnabled) {
            interceptAndNotify(startTime, endTime, "error", requestParser)
        } else {
            // When recording is off the request is dropped rather than tracked; only an error is
            // logged.
            Logger.error(LogAspect.NETWORK_INTERCEPTING, "InterceptHelper",
                    "Cannot intercept because recordNetwork != true")
        }
    }

    /**
     * Same check as interceptError; only the label passed on differs, "ok" instead of "error".
     */
    internal fun interceptOk(startTime: Long, endTime: Long, requestParser: RequestParser) {
        val isInterceptEnabled =
                SdkState.recordingConfiguration()?.recordNetwork ?: false
        if (isInterceptEnabled) {
            interceptAndNotify(startTime, endTime, "ok", requestParser)
        } else {
            Logger.error(LogAspect.NETWORK_INTERCEPTING, "InterceptHelper",
                    "Cannot intercept because recordNetwork != true")
        }
    }

    companion object
}
