package app.common

import app.api.model.CheckResponse.SdkOptions
import app.config.SdkState.SessionProvider
import app.config.services.AppComponents
import app.rendering.simplified.RenderingModeEvent
import app.sdk.lib.core.util.log.Logger
import com.smartlook.sdk.smartlook.analytic.api.EventTrackingMode
import com.smartlook.sdk.smartlook.util.annotation.LogAspect

/**
 * What the running session tracks: the app's event tracking modes, and the rendering mode that
 * the server may impose on a session.
 */
object TrackingManager {

    // The server's rendering mode while applied, and the app's own mode that it replaced
    private var serverRenderingMode: String? = null
    private var appRenderingMode: String? = null

    /** Applies the server's rendering mode, if it gives one, to the session. */
    fun applySettings(options: SdkOptions) {
        val mode = options.mobileRenderingMode ?: return
        if (mode == SessionProvider.defaultRenderingMode) return
        if (serverRenderingMode == null) appRenderingMode = SessionProvider.defaultRenderingMode
        serverRenderingMode = mode
        SessionProvider.setRenderingMode(mode)
        AppComponents.sessionManager().trackRenderingModeEvent(RenderingModeEvent(mode))
    }

    /** Whether the app tracks what [mode] would leave out. */
    fun isEnabled(mode: EventTrackingMode) = mode.isSetIn(SessionProvider.trackingModes)

    /**
     * The server's rendering mode held for the closed session only: the app's own comes back,
     * unless the app has set another since.
     */
    fun onSessionClosed(reason: String) {
        Logger.info(LogAspect.PRIVATE, TAG, "Session closed: reason=[$reason]")
        if (serverRenderingMode != null && serverRenderingMode == SessionProvider.defaultRenderingMode) {
            SessionProvider.setRenderingMode(appRenderingMode)
        }
        serverRenderingMode = null
    }

    private const val TAG = "TrackingManager"
}
