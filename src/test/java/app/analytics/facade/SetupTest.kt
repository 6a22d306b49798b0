/*
 * Drives setup and configuration through the public facade and checks the state it leaves. The
 * first test shows an empty key refused with a log message. A prefixed key then picks the
 * environment and reaches the local server, and a forced new session brings new session and
 * visitor ids. The second test needs no server: it maps tracking and rendering modes between
 * names, lists and stored codes, and builds setup options from JSON.
 */
package app.analytics.facade

import android.app.Activity
import app.config.SdkState.SessionProvider
import app.config.services.AppComponents
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.analytic.api.EventTrackingMode
import com.smartlook.sdk.smartlook.analytic.api.EventTrackingMode.IGNORE_RAGE_CLICKS
import com.smartlook.sdk.smartlook.analytic.api.EventTrackingMode.IGNORE_USER_INTERACTION
import com.smartlook.sdk.smartlook.core.api.annotation.RenderingMode
import com.smartlook.sdk.smartlook.core.api.annotation.RenderingModeOption
import com.smartlook.sdk.smartlook.core.api.model.LogListener
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.TestSdk

@RunWith(RobolectricTestRunner::class)
class SetupTest {

    @Test
    fun emptyKeyIsRefusedThenSetupReachesServerAndStartsNewSessions() {
        // Collects every message the SDK logs, so the refusal below can be checked by its text.
        val logs = mutableListOf<String>()
        Smartlook.setLogListener(object : LogListener {
            override fun onLog(aspect: LogAspect, severity: String, tag: String, message: String) { logs.add(message) }
        })
        val server = TestSdk.startServer()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // An empty key stops setup before the facade is initialized.
        TestSdk.setUp(activity, key = "")
        assertTrue("Smartlook api key cannot be empty!" in logs)
        assertFalse(AnalyticsFacade.initialized)

        // The key's prefix is taken off before sending: "beta_abc" gives environment 1, and
        // /rec/check carries only "abc".
        TestSdk.setUp(activity, key = "beta_abc")
        assertEquals(1, AppComponents.config.environment)
        // Waiting for /rec/update means the handshake has gone past the check.
        assertTrue(TestSdk.awaitUntil { server.received("/rec/update").isNotEmpty() })
        assertEquals("abc", server.received("/rec/check").first().body!!.getString("key"))
        val firstSession = Smartlook.getSessionId()
        // no frame is recorded yet, so there is no elapsed time to add
        assertEquals(SessionProvider.sessionUrl!!, Smartlook.getSessionUrlWithTime(true))

        // With true, the new session also starts a new visitor, so the check requests carry two
        // different vid values.
        Smartlook.startNewSession(true)
        assertTrue(TestSdk.awaitUntil { Smartlook.getSessionId().let { it != null && it != firstSession } })
        assertEquals(2, server.received("/rec/check").map { it.body!!.getString("vid") }.distinct().size)
        server.stop()
    }

    @Test
    fun trackingModesAndRenderingModesFollowTheirCodes() {
        Smartlook.setEventTrackingModes(listOf(IGNORE_USER_INTERACTION, IGNORE_RAGE_CLICKS))
        // The two modes are stored as one byte code, while the getter gives back the list in the
        // order it was set.
        assertEquals(0b010.toByte(), SessionProvider.trackingModes)
        assertEquals(listOf(IGNORE_USER_INTERACTION, IGNORE_RAGE_CLICKS), Smartlook.getEventTrackingModes())
        // A single mode may be given by its lower-case name, and a list by a JSON array of names.
        Smartlook.setEventTrackingMode("full_tracking")
        assertEquals(listOf(EventTrackingMode.FULL_TRACKING), Smartlook.getEventTrackingModes())
        Smartlook.setTrackingModesFromJson("[\"IGNORE_RAGE_CLICKS\"]")
        assertEquals(listOf(IGNORE_RAGE_CLICKS), Smartlook.getEventTrackingModes())

        Smartlook.applyRenderingMethod(RenderingMode.WIREFRAME, RenderingModeOption.BLUEPRINT)
        assertEquals(RenderingMode.WIREFRAME, Smartlook.currentRenderingMode())
        assertEquals(RenderingModeOption.BLUEPRINT, Smartlook.currentRenderingModeOption())
        Smartlook.disableRendering()
        assertEquals(RenderingMode.NO_RENDERING, Smartlook.currentRenderingMode())
        // Restoring brings back the option saved when rendering was disabled, then forgets it.
        Smartlook.restoreRendering()
        assertEquals(RenderingModeOption.BLUEPRINT, Smartlook.currentRenderingModeOption())
        assertFalse(Smartlook.hasSavedRenderingMode())
        Smartlook.applyRenderingMethod(RenderingMode.NATIVE, RenderingModeOption.WIREFRAME)
        assertNull(Smartlook.currentRenderingMode())

        // Keys given in the JSON set their fields, and adaptive framerate, which the JSON leaves
        // out, comes out on.
        val options = Smartlook.createSetupOptionsBuilder(
            "{\"ApiKey\":\"k\",\"Fps\":5,\"StartNewSession\":false,\"StartNewSessionAndUser\":true}"
        ).build()
        assertEquals(5, options.fps)
        assertTrue(options.startNewSessionAndUser && options.adaptiveFramerateEnabled)
        assertNotEquals(true, options.startNewSession)
    }
}
