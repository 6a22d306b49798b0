/*
 * Supplies a value of type T on each getValue call.
 */
package sdk.core.capture.internal.util.value

interface ValueProvider<T> {
    fun getValue(): T
}
