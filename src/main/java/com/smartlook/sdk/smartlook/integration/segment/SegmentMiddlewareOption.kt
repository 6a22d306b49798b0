package com.smartlook.sdk.smartlook.integration.segment

/**
 * The Segment calls that the middleware hands to this SDK.
 */
enum class SegmentMiddlewareOption {
    TRACK,
    SCREEN,
    IDENTIFY
}
