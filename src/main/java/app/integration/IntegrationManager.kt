package app.integration

import app.config.SdkState.SessionProvider
import com.smartlook.sdk.smartlook.integration.model.Integration

/**
 * Keeps the app's integrations and hands them the session and visitor URLs.
 */
class IntegrationManager {

    private val added = ArrayList<Integration>()

    val integrations: List<Integration>
        get() = added.toList()

    fun add(integrations: List<Integration>) {
        integrations.forEach { if (it !in added) added.add(it) }
    }

    fun remove(integrations: List<Integration>) {
        added.removeAll(integrations)
    }

    /** Hands each integration the current session and visitor URLs, those that are known. */
    fun initialize() {
        val sessionUrl = SessionProvider.getSessionId()
        val visitorUrl = SessionProvider.visitorId
        added.forEach { integration ->
            sessionUrl?.let(integration::onSessionReady)
            visitorUrl?.let(integration::onVisitorReady)
        }
    }
}
