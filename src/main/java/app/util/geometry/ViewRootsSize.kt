package app.util.geometry

/** The size that covers all of the app's view roots, in screen pixels. */
class ViewRootsSize(val width: Int, val height: Int)
