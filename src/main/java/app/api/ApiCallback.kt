package app.api

import android.os.Handler
import android.os.Looper

/**
 * Hands a server call's outcome to its [ResponseCallback] on the main thread.
 */
class ApiCallback<T>(private val responseCallback: ResponseCallback<T>) {

    interface ResponseCallback<T> {
        fun onSuccess(response: T)
        fun onFailure()
    }

    fun success(response: T) = post { responseCallback.onSuccess(response) }

    fun failure() = post { responseCallback.onFailure() }

    private fun post(block: () -> Unit) {
        val looper = Looper.getMainLooper()
        if (looper.isCurrentThread) block() else Handler(looper).post(block)
    }
}
