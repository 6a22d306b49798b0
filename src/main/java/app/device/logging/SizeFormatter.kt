package app.device.logging

import app.screenshot.model.VideoSize

/** Formats sizes for the log. */
object SizeFormatter {

    fun format(size: VideoSize) = "${size.width}x${size.height}"
}
