package app.util.view

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.storage.file.ContextExtractorUtil

/** Plain placeholder icons that the icon blueprint mode draws over views, one per kind of view. */
object ViewIcons {

    private val icons = HashMap<String, Drawable?>()

    /** The icon of the view's kind, or null when its image cannot be loaded. */
    fun iconFor(view: View): Drawable? {
        val kind = when (view) {
            is EditText -> "input"
            is Button, is ImageButton -> "button"
            is TextView -> "text"
            is ImageView -> "image"
            else -> "other"
        }
        return icons.getOrPut(kind) { load(kind) }
    }

    private fun load(kind: String): Drawable? =
        ViewIcons::class.java.getResourceAsStream("icons/$kind.png")?.use { stream ->
            BitmapFactory.decodeStream(stream)?.let { BitmapDrawable(ContextExtractorUtil.appContext().resources, it) }
        }
}
