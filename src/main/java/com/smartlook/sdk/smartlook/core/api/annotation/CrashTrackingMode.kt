package com.smartlook.sdk.smartlook.core.api.annotation

/**
 * NORMAL tracks crashes unless another crash reporter is present, FORCE tracks them regardless,
 * DISABLE never does.
 */
enum class CrashTrackingMode {
    NORMAL,
    FORCE,
    DISABLE
}
