/*
 * Holds the log level that Logger checks before writing, plus helpers that format exceptions and
 * byte counts for log lines.
 */
package app.sdk.lib.core.util.log

import android.util.Log
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import java.util.Locale

object LogUtil {

    /**
     * Volatile, so a level set on one thread is seen by logging on others.
     */
    @Volatile
    var logLevel: Int = Log.INFO
        private set

    fun setLogLevel(level: Int) {
        logLevel = level
    }

    fun logException(aspect: LogAspect, tag: String, e: Throwable) {
        Logger.error(aspect, tag, "${e.javaClass.simpleName}: ${e.message}\n${Log.getStackTraceString(e)}")
    }

    fun formatSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = "KMGTPE"
        var value = bytes.toDouble()
        var unit = -1
        // Divides by 1024 per step up to E, e.g. 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %sB", value, units[unit])
    }
}
