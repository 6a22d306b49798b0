package app.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import androidx.fragment.app.Fragment

/** Names of screens and rectangles of views. */
object ViewGeometry {

    fun getActivityName(activity: Activity): String = activity.javaClass.name

    fun getFragmentName(fragment: Fragment): String = fragment.javaClass.name

    object RectMath {

        /** The common part of two rectangles, empty when they do not overlap. */
        fun intersect(first: Rect, second: Rect): Rect {
            val result = Rect(first)
            return if (result.intersect(second)) result else Rect()
        }

        /** The view's bounds on the screen. */
        fun viewRect(view: View): Rect {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
        }
    }
}
