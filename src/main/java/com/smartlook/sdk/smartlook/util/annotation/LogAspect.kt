package com.smartlook.sdk.smartlook.util.annotation

/**
 * The part of the SDK a log line comes from. PUBLIC lines are meant for the app's developer;
 * the others are written only when chosen as debug aspects.
 */
enum class LogAspect {
    PUBLIC,
    PRIVATE,
    REST,
    CONSISTENCY,
    NETWORK_INTERCEPTING
}
