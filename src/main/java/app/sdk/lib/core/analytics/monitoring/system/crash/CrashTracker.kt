package app.sdk.lib.core.analytics.monitoring.system.crash

import app.config.services.AppComponents
import app.event.CrashEvent

/**
 * Records each uncaught exception as a CrashEvent and closes the session with the reason "crash".
 */
class CrashTracker {

    private val sessionHandler by lazy { AppComponents.sessionHandler() }

    private var started = false

    fun start() {
        if (started) return
        started = true
        AppComponents.crashReporter().register { thread, throwable ->
            sessionHandler.trackCrashEvent(
                CrashEvent(throwable.javaClass.name, throwable.message, throwable.stackTraceToString(), thread.name)
            )
            sessionHandler.closeSession(CRASH)
        }
    }

    companion object {
        private const val CRASH = "crash"
    }
}
