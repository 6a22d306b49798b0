/*
 * Checks what a session record holds and how state-like lists behave. The first test records an
 * activity, a manually tracked view and a rotation, plus the connection, rendering-mode and
 * tracking-mode entries. It then repeats with navigation ignored and expects no views. The second
 * test feeds ListTrimmer directly. The third checks that a rendering mode from the server's
 * options overrides the default only until the session closes.
 */
package session

import android.app.Activity
import android.view.Surface
import app.api.model.CheckResponse.SdkOptions
import app.common.TrackingManager
import app.config.SdkState.SessionProvider
import app.event.OrientationEvent
import app.sdk.recorder.lib.util.ListTrimmer
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.analytic.api.EventTrackingMode
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewState
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.core.capture.internal.model.base.common.EventBase
import testutil.TestSdk
import testutil.TestSdk.list

@RunWith(RobolectricTestRunner::class)
class SessionRecordTest {

    @Test
    fun recordHoldsScreensOrientationConnectionAndModes() {
        val server = TestSdk.startServer()
        Smartlook.setupWithOptions(Smartlook.SetupOptionsBuilder("key").build())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The display is rotated and the application told of the configuration change; this adds
        // orientation "1" after the initial "0".
        shadowOf(activity.windowManager.defaultDisplay).setRotation(Surface.ROTATION_90)
        RuntimeEnvironment.getApplication().onConfigurationChanged(activity.resources.configuration)
        Smartlook.trackView("Checkout", ViewType.FRAGMENT, ViewState.START)

        val record = TestSdk.closeAndRead()
        // The activity view is recorded automatically; "Checkout" comes from trackView.
        assertEquals(listOf(Activity::class.java.name, "Checkout"), record.list("views", "vc_class_name"))
        assertEquals(listOf("start", "start"), record.list("views", "state"))
        assertEquals(listOf("0", "1"), record.list("orientations", "orientation"))
        assertEquals(1, record.getJSONArray("connection_events").length())
        assertEquals(listOf("native"), record.list("rendering_mode_events", "rendering_mode"))
        // tracking_modes holds a JSON array as a string.
        assertEquals("[\"FULL_TRACKING\"]", record.list("event_tracking_mode_events", "tracking_modes").single())

        Smartlook.setEventTrackingModes(listOf(EventTrackingMode.IGNORE_NAVIGATION_INTERACTION))
        // This activity belongs to the session read next, which runs with navigation ignored, so
        // it records no views.
        Robolectric.buildActivity(Activity::class.java).setup()
        val ignored = TestSdk.closeAndRead()
        assertEquals(0, ignored.getJSONArray("views").length())
        assertEquals("[\"IGNORE_NAVIGATION_INTERACTION\"]", ignored.list("event_tracking_mode_events", "tracking_modes").single())
        server.stop()
    }

    @Test
    fun stateListsDropRepeatsAndStartFromTheStateInEffect() {
        val events = mutableListOf(OrientationEvent(0, EventBase(10)), OrientationEvent(1, EventBase(20)))
        // Orientation 1 is already the last entry, and the repeat does not appear in the result.
        ListTrimmer.add(events, OrientationEvent(1))
        ListTrimmer.add(events, OrientationEvent(3, EventBase(40)))
        // Trimming at 30 drops orientation 0 and keeps 1, still in effect at 30, with its time
        // moved to 30, giving (1, 30) then (3, 40).
        val trimmed = ListTrimmer.trimBefore(events, 30)
        assertEquals(listOf(1 to 30L, 3 to 40L), trimmed.map { it.orientation to it.eventTime })
    }

    @Test
    fun serverRenderingModeHoldsUntilTheSessionCloses() {
        SessionProvider.setRenderingMode("native")
        // The rendering mode in the server options replaces the session default set just above.
        TrackingManager.applySettings(SdkOptions("g", 2, 0, 0, 60, true, false, true, "wireframe"))
        assertEquals("wireframe", SessionProvider.defaultRenderingMode)
        // Closing the session restores the default that was in place before the server options.
        TrackingManager.onSessionClosed("test")
        assertEquals("native", SessionProvider.defaultRenderingMode)
    }
}
