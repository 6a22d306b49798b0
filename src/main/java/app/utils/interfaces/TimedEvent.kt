package app.utils.interfaces

/**
 * An event whose time can be moved and which carries a mode value.
 */
interface TimedEvent<T> {
    fun setTime(time: Long)
    fun getMode(): T
}
