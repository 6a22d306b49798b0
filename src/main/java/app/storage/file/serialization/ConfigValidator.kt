package app.storage.file.serialization

import app.device.DeviceConfig
import org.json.JSONException
import org.json.JSONObject

/** Tells whether a stored raw config was written on this device. */
class ConfigValidator {

    /**
     * True when [configRawText] is JSON holding every value of [deviceConfig]'s config unchanged;
     * text that is not JSON cannot be this device's.
     */
    fun isValid(configRawText: String, deviceConfig: DeviceConfig): Boolean {
        val stored = try {
            JSONObject(configRawText)
        } catch (e: JSONException) {
            return false
        }
        val current = deviceConfig.config()
        return current.keys().asSequence().all { key -> stored.opt(key)?.toString() == current.get(key).toString() }
    }

    companion object {
        val validator = ConfigValidator()
    }
}
