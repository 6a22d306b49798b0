package com.smartlook.sdk.smartlook.core.api.model

import com.smartlook.sdk.smartlook.util.annotation.LogAspect

/**
 * Receives every log line that the SDK writes.
 */
interface LogListener {
    fun onLog(aspect: LogAspect, severity: String, tag: String, message: String)
}
