/*
 * Builds the initialization request body from the caller's key, vid and writer host, plus the app
 * version, user agent and screen size read from AppInfo and DisplayInfo.
 */
package app.api.model

import app.core.AppInfo
import app.device.DisplayInfo
import app.core.json.JsonSerializable
import org.json.JSONObject

data class InitRequest(
    private val apiKey: String,
    private val vid: String,
    private val writerHost: String?

) : JsonSerializable {

    /**
     * These four values are read once, when the object is built rather than when toJson runs, and
     * because they are declared in the body they take no part in the data class equals and
     * hashCode.
     */
    private val version = AppInfo.instance.appVersion()
    private val userAgent = AppInfo.instance.userAgent()
    private val deviceWidth = DisplayInfo.DeviceMetrics.screenWidth().toInt()
    private val deviceHeight = DisplayInfo.DeviceMetrics.screenHeight().toInt()

    override fun toJson(): JSONObject = JSONObject().apply {
        // The apiKey is sent under the name "key", and put drops writerHost when it is null.
        put("key", apiKey)
        put("vid", vid)
        put("writerHost", writerHost)
        put("version", version)
        put("userAgent", userAgent)
        put("deviceWidth", deviceWidth)
        put("deviceHeight", deviceHeight)
    }
}
