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
 * Pomocník, který předává zachycené síťové požadavky ke zpracování, pokud je zapnuté nahrávání sítě
 */
internal class InterceptHelper {

    val networkManager: SessionHandler by lazy { AppComponents.sessionHandler() }

    val storage: DeviceConfig by lazy { AppComponents.deviceConfig() }

    private fun interceptAndNotify(startTime: Long, endTime: Long, requestState: String, requestParser: RequestParser) {
        val interceptedRequest = InterceptedRequest(startTime, endTime, requestState, requestParser)
        networkManager.trackInterceptedRequest(interceptedRequest)
    }

    internal fun interceptError(startTime: Long, endTime: Long, requestParser: RequestParser) {
        val checkIfInterceptEnabled =
                SdkState.recordingConfiguration()?.recordNetwork ?: false
        if (checkIfInterceptEnabled) {
            interceptAndNotify(startTime, endTime, "error", requestParser)
        } else {
            Logger.error(LogAspect.NETWORK_INTERCEPTING, "InterceptHelper",
                    "Cannot intercept because recordNetwork != true")
        }
    }

    internal fun interceptOk(startTime: Long, endTime: Long, requestParser: RequestParser) {
        val checkIfInterceptEnabled =
                SdkState.recordingConfiguration()?.recordNetwork ?: false
        if (checkIfInterceptEnabled) {
            interceptAndNotify(startTime, endTime, "ok", requestParser)
        } else {
            Logger.error(LogAspect.NETWORK_INTERCEPTING, "InterceptHelper",
                    "Cannot intercept because recordNetwork != true")
        }
    }

    companion object
}
