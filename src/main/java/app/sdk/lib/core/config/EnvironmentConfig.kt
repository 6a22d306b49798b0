package app.sdk.lib.core.config

/**
 * The recording server environment: 0 alfa, 1 beta, 2 production. Its address is a setting, the
 * system property "recorder.server.<name>" or, for every environment, "recorder.server".
 */
class EnvironmentConfig(val environment: Int = PRODUCTION) {

    val serverUrl: String
        get() = (System.getProperty("$PROPERTY.${NAMES[environment]}") ?: System.getProperty(PROPERTY) ?: "").trimEnd('/')

    companion object {
        const val PRODUCTION = 2
        const val PROPERTY = "recorder.server"
        private val NAMES = listOf("alfa", "beta", "production")
    }
}
