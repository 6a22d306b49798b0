package app.sdk.lib.core.util.log

import android.util.Log
import com.smartlook.sdk.smartlook.core.api.model.LogListener
import com.smartlook.sdk.smartlook.util.annotation.LogAspect

/**
 * The SDK's one logger: writes to android.util.Log at or above the level that LogUtil sets,
 * keeps PRIVATE lines to the chosen debug aspects, and hands each written line to the listener.
 */
object Logger {

    class Config {
        var logListener: LogListener? = null
        var debugAspects: List<LogAspect> = emptyList()
    }

    val config = Config()

    fun log(aspect: LogAspect, tag: String, message: String) = write(Log.DEBUG, aspect, tag, message)

    fun debug(aspect: LogAspect, tag: String, message: String) = write(Log.DEBUG, aspect, tag, message)

    fun info(aspect: LogAspect, tag: String, message: String) = write(Log.INFO, aspect, tag, message)

    fun warning(aspect: LogAspect, tag: String, message: String) = write(Log.WARN, aspect, tag, message)

    fun error(aspect: LogAspect, tag: String, message: String) = write(Log.ERROR, aspect, tag, message)

    private fun write(level: Int, aspect: LogAspect, tag: String, message: String) {
        if (level < LogUtil.logLevel) return
        if (aspect != LogAspect.PUBLIC && aspect !in config.debugAspects) return
        Log.println(level, tag, message)
        config.logListener?.onLog(aspect, SEVERITIES[level] ?: "", tag, message)
    }

    private val SEVERITIES = mapOf(
        Log.VERBOSE to "verbose", Log.DEBUG to "debug", Log.INFO to "info", Log.WARN to "warning", Log.ERROR to "error"
    )
}
