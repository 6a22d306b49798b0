package app.storage.file

import android.annotation.SuppressLint
import android.content.Context

/**
 * Finds the app's Context without being handed one: the running Application, as the framework's
 * ActivityThread knows it.
 */
object ContextExtractorUtil {

    @SuppressLint("PrivateApi")
    fun appContext(): Context {
        val application = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as Context?
        return checkNotNull(application) { "No application is running" }.applicationContext
    }
}
