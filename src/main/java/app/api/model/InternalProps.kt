package app.api.model

import app.config.SdkState.SessionProvider
import app.core.json.JsonSerializable
import org.json.JSONObject

/**
 * The SDK's own properties that a check request tells the server: platform, build flavor and
 * the setup's rendering, framerate and cross-platform choices.
 */
class InternalProps : JsonSerializable {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("platform", PLATFORM)
        put("flavor", FLAVOR)
        put("renderingMode", SessionProvider.defaultRenderingMode)
        put("adaptiveFramerate", SessionProvider.adaptiveFramerateEnabled)
        put("crossPlatform", SessionProvider.crossPlatform)
        put("experimental", SessionProvider.experimental)
    }

    companion object {
        private const val PLATFORM = "android"
        private const val FLAVOR = "react"
    }
}
