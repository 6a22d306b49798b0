package app.device

import android.os.Build
import app.common.TrackingManager
import app.storage.file.ContextExtractorUtil
import com.smartlook.sdk.smartlook.analytic.api.EventTrackingMode
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * This device's raw config as written with each record, and what it tracks.
 */
class DeviceConfig {

    /** Model, maker, OS and the screen (its short side as width, in pixels) with its density. */
    fun config(): JSONObject = JSONObject().apply {
        val width = DisplayInfo.DeviceMetrics.screenWidth().toInt()
        val height = DisplayInfo.DeviceMetrics.screenHeight().toInt()
        put("model", Build.MODEL)
        put("manufacturer", Build.MANUFACTURER)
        put("os_version", Build.VERSION.RELEASE)
        put("sdk_int", Build.VERSION.SDK_INT)
        put("screen_width", min(width, height))
        put("screen_height", max(width, height))
        put("density", ContextExtractorUtil.appContext().resources.displayMetrics.densityDpi)
    }

    fun supports(mode: EventTrackingMode): Boolean = TrackingManager.isEnabled(mode)
}
