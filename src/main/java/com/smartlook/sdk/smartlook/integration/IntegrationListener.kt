package com.smartlook.sdk.smartlook.integration

/**
 * Told the URLs of the recorded session and of its visitor once the server gave them.
 */
interface IntegrationListener {
    fun onSessionReady(dashboardSessionUrl: String)
    fun onVisitorReady(dashboardVisitorUrl: String)
}
