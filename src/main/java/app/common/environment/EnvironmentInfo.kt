package app.common.environment

import android.content.Context
import android.os.Build
import app.core.AppInfo
import app.device.DisplayInfo
import org.json.JSONObject
import java.util.Locale

/**
 * The device and app environment that the SDK reports, and the JSON text of its models.
 */
object EnvironmentInfo {

    fun toJsonString(json: JSONObject?): String? = try {
        json?.toString(2)
    } catch (e: Exception) {
        null
    }

    /**
     * The environment's properties, with the session properties over them when
     * [includeSessionProps] is set.
     */
    fun buildProperties(context: Context, sessionProps: JSONObject?, includeSessionProps: Boolean): JSONObject {
        val props = JSONObject()
            .put("package", context.packageName)
            .put("app_version", AppInfo.instance.appVersion())
            .put("os", "Android")
            .put("os_version", Build.VERSION.RELEASE)
            .put("api_level", Build.VERSION.SDK_INT)
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("locale", Locale.getDefault().toLanguageTag())
            .put("screen_width", DisplayInfo.DeviceMetrics.screenWidth().toInt())
            .put("screen_height", DisplayInfo.DeviceMetrics.screenHeight().toInt())
        if (includeSessionProps && sessionProps != null) {
            sessionProps.keys().forEach { props.put(it, sessionProps.get(it)) }
        }
        return props
    }
}
