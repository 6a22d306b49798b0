package app.util

import app.config.SdkState.SessionProvider
import app.core.SdkConstants

/**
 * Which of the SDK's features run. None while the server's check response has switched recording
 * off; the experimental frame metrics only when setup asked for experimental features.
 */
object FeatureFlags {

    /** The SDK's features as a whole. */
    const val ALL = "all"

    fun isEnabled(feature: String = ALL): Boolean {
        val allowedByServer = SessionProvider.getCheckResponse()?.isRecordingEnabled ?: true
        return allowedByServer && (feature != SdkConstants.frameMetricsFeature() || SessionProvider.experimental)
    }
}
