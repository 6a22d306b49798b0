package app.screenshot.model

/** The size of the recorded video frames, in pixels. */
data class VideoSize(val width: Int, val height: Int)
