/*
 * Checks that an identifier and user properties set before the SDK is set up are kept and sent in
 * one identify request once the check has answered. After setup the test waits for the check
 * response and advances the main looper 800 ms so the send is due. It then waits for the request.
 */
package session

import android.app.Activity
import android.os.Looper
import app.config.SdkState.SessionProvider
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.core.session.model.UserProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.TestSdk
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IdentityBeforeSetupTest {

    @Test
    fun identitySetBeforeSetupIsSentOnceTheCheckAnswered() {
        val server = TestSdk.startServer()
        // Set before setUp, while no session exists yet.
        Smartlook.setUserIdentifier("kiosk-operator-58")
        Smartlook.setUserProperties(UserProperties().put("d2_shift", "night"))
        TestSdk.setUp(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertTrue(TestSdk.awaitUntil { SessionProvider.getCheckResponse() != null })

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertTrue(TestSdk.awaitUntil { server.received("/rec/identify").isNotEmpty() })
        // single() fails if the identity went out more than once.
        val sent = server.received("/rec/identify").single().body!!
        assertEquals("kiosk-operator-58", sent.getString("uid"))
        assertEquals("night", sent.getJSONObject("mutableProperties").getString("d2_shift"))
        server.stop()
    }
}
