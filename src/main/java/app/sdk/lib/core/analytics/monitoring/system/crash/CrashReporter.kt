package app.sdk.lib.core.analytics.monitoring.system.crash

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The uncaught-exception handler: tells its listeners about every uncaught exception, then hands
 * the exception to the handler the app had before.
 */
class CrashReporter : Thread.UncaughtExceptionHandler {

    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    private val listeners = CopyOnWriteArrayList<(Thread, Throwable) -> Unit>()

    fun start() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current !== this) {
            previousHandler = current
            Thread.setDefaultUncaughtExceptionHandler(this)
        }
    }

    fun register(listener: (Thread, Throwable) -> Unit) {
        listeners.add(listener)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            listeners.forEach { it(thread, throwable) }
        } finally {
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    /** Whether another crash reporter in the app takes care of crashes (then ours stays off). */
    object OtherReporter {
        private val OTHER_REPORTERS = listOf(
            "com.google.firebase.crashlytics.FirebaseCrashlytics",
            "com.crashlytics.android.Crashlytics"
        )

        fun isPresent(): Boolean = OTHER_REPORTERS.any {
            try {
                Class.forName(it)
                true
            } catch (e: ClassNotFoundException) {
                false
            }
        }
    }
}
