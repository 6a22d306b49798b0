package app.core

import android.os.Build
import app.storage.file.ContextExtractorUtil

/**
 * The host app's version and the user agent that the SDK sends with its requests.
 */
class AppInfo private constructor() {

    fun appVersion(): String {
        val context = ContextExtractorUtil.appContext()
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: UNKNOWN
        } catch (e: Exception) {
            UNKNOWN
        }
    }

    fun userAgent() = "${ContextExtractorUtil.appContext().packageName}/${appVersion()} " +
        "(Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"

    companion object {
        private const val UNKNOWN = "unknown"
        val instance = AppInfo()
    }
}
