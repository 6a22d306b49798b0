package com.smartlook.sdk.smartlook.integration.model

import com.smartlook.sdk.smartlook.integration.IntegrationListener

/**
 * A link to another analytics tool, handed the session and visitor URLs when integrations are
 * initialized.
 */
abstract class Integration : IntegrationListener
