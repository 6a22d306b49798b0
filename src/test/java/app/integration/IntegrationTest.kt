/*
 * Checks how integrations are registered and told about ready sessions and visitors, and how the
 * analytics middleware turns track calls into custom events. The registry keeps each integration
 * once, in the order first added, and removes by equality. Initializing calls only the
 * integrations still registered, passing the session and visitor URLs stored in the preferences.
 * The middleware must pass the very payload it got on down the chain.
 */
package app.integration

import android.app.Activity
import app.config.SDKPrefs
import com.segment.analytics.Middleware
import com.segment.analytics.integrations.BasePayload
import com.segment.analytics.integrations.TrackPayload
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.integration.model.Integration
import com.smartlook.sdk.smartlook.integration.segment.SegmentMiddlewareOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.TestSdk

@RunWith(RobolectricTestRunner::class)
class IntegrationTest {

    /**
     * Records each callback as text so the order of calls can be compared.
     */
    class Recorded : Integration() {
        val calls = mutableListOf<String>()
        override fun onSessionReady(dashboardSessionUrl: String) { calls.add("session $dashboardSessionUrl") }
        override fun onVisitorReady(dashboardVisitorUrl: String) { calls.add("visitor $dashboardVisitorUrl") }
    }

    @Test
    fun integrationsAreKeptOnceRemovedByEqualityAndInitialized() {
        val (a, b) = Recorded() to Recorded()
        // a appears twice in the list and b is added again, yet each is kept once.
        Smartlook.addIntegrations(listOf(a, b, a))
        Smartlook.addIntegration(b)
        assertEquals(listOf(a, b), Smartlook.getIntegrations())
        Smartlook.removeIntegration(a)
        assertEquals(listOf(b), Smartlook.getIntegrations())

        // initializeIntegrations reads these stored URLs; a was removed before, so it gets no
        // call.
        SDKPrefs.prefs.putSessionId("http://play/s1", null)
        SDKPrefs.prefs.putVisitorId("http://visitors/v1", null)
        Smartlook.initializeIntegrations()
        assertEquals(listOf("session http://play/s1", "visitor http://visitors/v1"), b.calls)
        assertTrue(a.calls.isEmpty())
        // Unregistering b keeps it from staying in the SDK's list after this test.
        Smartlook.removeIntegrations(listOf(b))
    }

    private fun runTrack(options: List<SegmentMiddlewareOption>?, event: String) {
        val payload = TrackPayload.Builder().event(event).properties(mapOf("price" to 3)).userId("u1").build()
        var proceeded: BasePayload? = null
        // The chain stub stores whatever proceed receives, so the check below fails if the
        // middleware drops or replaces the payload.
        Smartlook.createMiddleware(options).intercept(object : Middleware.Chain {
            override fun payload() = payload
            override fun proceed(payload: BasePayload) { proceeded = payload }
        })
        assertSame(payload, proceeded)
    }

    @Test
    fun segmentTrackBecomesACustomEventUnlessTrackIsLeftOut() {
        val server = TestSdk.startServer()
        TestSdk.setUp(Robolectric.buildActivity(Activity::class.java).setup().get())
        runTrack(null, "Bought")
        // These options leave out track, so this event must not be sent.
        runTrack(listOf(SegmentMiddlewareOption.SCREEN, SegmentMiddlewareOption.IDENTIFY), "Skipped")
        Smartlook.flushEvents()

        assertTrue(TestSdk.awaitUntil { server.received("/rec/events").isNotEmpty() })
        val events = server.received("/rec/events").flatMap { r ->
            r.body!!.getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        }
        assertEquals(listOf(3), events.filter { it.getString("name") == "Bought" }.map { it.getJSONObject("props").getInt("price") })
        assertTrue(events.none { it.getString("name") == "Skipped" })
        server.stop()
    }
}
