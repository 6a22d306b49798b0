package app.config.options

import app.api.model.CheckResponse.SdkOptions

/**
 * The recording options that the server's check response gave; the SDK is ready once they came.
 */
object OptionsManager {

    var options: SdkOptions? = null
        private set

    fun update(options: SdkOptions) {
        this.options = options
    }

    fun isReady() = options != null
}
