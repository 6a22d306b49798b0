package app.device.views

import android.graphics.Rect
import android.webkit.WebView
import app.util.ViewGeometry
import org.json.JSONArray
import org.json.JSONException
import java.util.WeakHashMap

/** The screen rects of a web page's form fields, which the masking covers when the web view itself is not masked. */
object WebViewRects {

    private val lastRects = WeakHashMap<WebView, List<Rect>>()

    /** The rects that the page reported last; the page is asked again for the next frame. */
    fun findRects(webView: WebView): List<Rect> {
        webView.evaluateJavascript(FIELDS_SCRIPT) { result -> lastRects[webView] = toScreenRects(webView, result) }
        return lastRects[webView] ?: emptyList()
    }

    // The page gives CSS pixels relative to the web view; the frame needs screen pixels
    private fun toScreenRects(webView: WebView, result: String?): List<Rect> {
        val fields = try {
            JSONArray(result ?: return emptyList())
        } catch (e: JSONException) {
            return emptyList()
        }
        val origin = ViewGeometry.RectMath.viewRect(webView)
        val density = webView.resources.displayMetrics.density
        return (0 until fields.length()).map { index ->
            val field = fields.getJSONArray(index)
            fun px(i: Int) = (field.getDouble(i) * density).toInt()
            ViewGeometry.RectMath.intersect(
                Rect(origin.left + px(0), origin.top + px(1), origin.left + px(2), origin.top + px(3)),
                origin
            )
        }
    }

    private const val FIELDS_SCRIPT = "Array.prototype.map.call(document.querySelectorAll('input,textarea,select')," +
            " function (e) { var r = e.getBoundingClientRect(); return [r.left, r.top, r.right, r.bottom]; })"
}
