package app.api.model

/**
 * A server answer's "ok" flag.
 */
open class BaseResponse {
    private var ok = false

    fun isOk() = ok

    fun setOk(ok: Boolean) {
        this.ok = ok
    }
}
