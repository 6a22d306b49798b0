package app.logging

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.View
import android.view.WindowManager
import app.sdk.lib.core.util.log.LogUtil
import app.sdk.lib.core.util.log.Logger
import app.util.ViewGeometry
import com.smartlook.sdk.smartlook.util.annotation.LogAspect

/**
 * Lists the app's window view roots (activities, dialogs, popups), read from the window manager's
 * own lists since the framework offers no public call for them.
 */
class ViewRootLogger {

    /** A window's root view, where it lies on the screen and how the window was laid out. */
    class ViewRoot(val view: View, val bounds: Rect, private val layoutParams: WindowManager.LayoutParams?) {
        fun layoutParams() = layoutParams
    }

    /** The shown roots, the bottom window first. */
    @SuppressLint("PrivateApi")
    fun viewRoots(): List<ViewRoot> {
        val (views, params) = try {
            val globalClass = Class.forName("android.view.WindowManagerGlobal")
            val global = globalClass.getMethod("getInstance").invoke(null)
            val lock = field(globalClass, "mLock", global) ?: global
            synchronized(lock) {
                @Suppress("UNCHECKED_CAST")
                Pair(
                    ArrayList(field(globalClass, "mViews", global) as List<View>),
                    ArrayList(field(globalClass, "mParams", global) as List<WindowManager.LayoutParams>)
                )
            }
        } catch (e: Exception) {
            LogUtil.logException(LogAspect.PRIVATE, TAG, e)
            return emptyList()
        }

        return views.mapIndexedNotNull { index, view ->
            if (view.visibility != View.VISIBLE || view.width <= 0 || view.height <= 0) return@mapIndexedNotNull null
            ViewRoot(view, ViewGeometry.RectMath.viewRect(view), params.getOrNull(index))
        }.also {
            Logger.debug(LogAspect.PRIVATE, TAG, "View roots: ${it.joinToString { root -> "${root.view.javaClass.simpleName} ${root.bounds}" }}")
        }
    }

    private fun field(owner: Class<*>, name: String, target: Any?): Any? =
        owner.getDeclaredField(name).apply { isAccessible = true }.get(target)

    private companion object {
        const val TAG = "ViewRootLogger"
    }
}
