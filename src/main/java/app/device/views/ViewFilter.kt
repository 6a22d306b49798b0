package app.device.views

import android.view.View
import java.lang.ref.WeakReference

/** Decides which views the masking looks at and which it masks. */
object ViewFilter {

    /** Only views that are drawn and have an area can show anything. */
    fun shouldInspect(view: View): Boolean = view.visibility == View.VISIBLE && view.width > 0 && view.height > 0

    /** A view is masked when the app masked it or its class, unless the app made it an exception. */
    fun isSensitive(
        view: View,
        blacklistedViews: List<WeakReference<View>>,
        whitelistedViews: List<WeakReference<View>>,
        blacklistedClasses: List<Class<*>>
    ): Boolean {
        if (isWhitelisted(view, whitelistedViews)) return false
        return blacklistedViews.any { it.get() === view } || blacklistedClasses.any { it.isInstance(view) }
    }

    fun isWhitelisted(view: View, whitelistedViews: List<WeakReference<View>>): Boolean =
        whitelistedViews.any { it.get() === view }
}
