package app.integration

import com.segment.analytics.Middleware
import com.segment.analytics.integrations.IdentifyPayload
import com.segment.analytics.integrations.ScreenPayload
import com.segment.analytics.integrations.TrackPayload
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewState
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewType
import com.smartlook.sdk.smartlook.integration.segment.SegmentMiddlewareOption

/**
 * Builds the Segment middleware that hands Segment's calls to this SDK.
 */
class MiddlewareFactory {

    /**
     * Track payloads become custom events, screen payloads tracked views and identify payloads
     * the user's identifier and properties, for the [options] given (null for all); the chain
     * always proceeds.
     */
    fun create(options: List<SegmentMiddlewareOption>?): Middleware {
        val handled = options ?: SegmentMiddlewareOption.values().toList()
        return Middleware { chain ->
            val payload = chain.payload()
            when {
                payload is TrackPayload && SegmentMiddlewareOption.TRACK in handled ->
                    Smartlook.sendEventWithJson(payload.event(), payload.properties().toJsonObject())
                payload is ScreenPayload && SegmentMiddlewareOption.SCREEN in handled ->
                    payload.event()?.let { Smartlook.trackView(it, ViewType.ACTIVITY, ViewState.START) }
                payload is IdentifyPayload && SegmentMiddlewareOption.IDENTIFY in handled -> {
                    payload.userId()?.let(Smartlook::setUserIdentifier)
                    Smartlook.setSessionProperties(payload.traits().toJsonObject(), false)
                }
            }
            chain.proceed(payload)
        }
    }
}
