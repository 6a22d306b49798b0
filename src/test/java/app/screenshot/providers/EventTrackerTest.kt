/*
 * Tracks events through the public facade and checks what reaches the events endpoint. Calls made
 * before setup only log a warning. After setup, a plain event carries its properties and the
 * session property, and timed events get a duration from start to end. An event ended with a
 * reason carries that reason, and one with malformed JSON properties is dropped.
 */
package app.screenshot.providers

import android.app.Activity
import android.util.Log
import app.sdk.lib.core.util.log.LogUtil
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.core.api.model.LogListener
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.TestSdk

@RunWith(RobolectricTestRunner::class)
class EventTrackerTest {

    @Test
    fun namedTimedAndCancelledEventsReachTheServer() {
        val logs = mutableListOf<String>()
        Smartlook.setLogListener(object : LogListener {
            override fun onLog(aspect: LogAspect, severity: String, tag: String, message: String) { logs.add(message) }
        })
        LogUtil.setLogLevel(Log.INFO)
        // Before setup the timed call returns no id, and both calls log the setup warning.
        assertNull(Smartlook.trackEventWithJson("early", JSONObject()))
        Smartlook.trackNamedEvent("early")
        assertEquals(2, logs.count { it.startsWith("Smartlook setup not called") })

        val server = TestSdk.startServer()
        TestSdk.setUp(Robolectric.buildActivity(Activity::class.java).setup().get())
        Smartlook.setSessionProperty("plan", "free", false)
        // The second value for the same key does not replace the first, so "buy" carries "free".
        Smartlook.setSessionProperty("plan", "pro", false)
        Smartlook.sendEventWithJson("buy", JSONObject().put("item", "book"))
        val loadId = Smartlook.trackEventWithJson("load", JSONObject().put("page", 1))!!
        val payId = Smartlook.trackEventForResult("pay", "{\"sum\":3}")!!
        // The pause makes both timed events last at least 20 ms.
        Thread.sleep(20)
        Smartlook.trackEvent(loadId)
        Smartlook.flushEventWithReason(payId, "timeout")
        Smartlook.trackEventWithProperties("broken", "{not json")
        // Flushing is what sends the queued events to /rec/events here.
        Smartlook.flushEvents()

        assertTrue(TestSdk.awaitUntil { server.received("/rec/events").isNotEmpty() })
        val events = server.received("/rec/events").flatMap { r ->
            r.body!!.getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        }.associateBy { it.getString("name") }
        assertFalse("broken" in events)
        assertEquals("book", events.getValue("buy").getJSONObject("props").getString("item"))
        assertEquals("free", events.getValue("buy").getJSONObject("props").getString("plan"))
        assertFalse(events.getValue("buy").has("duration"))
        val load = events.getValue("load")
        assertEquals(1, load.getJSONObject("props").getInt("page"))
        assertTrue(load.getLong("duration") >= 20)
        // Ended normally, load has a duration but no reason.
        assertFalse(load.has("reason"))
        val pay = events.getValue("pay")
        assertEquals("timeout", pay.getString("reason"))
        assertEquals(3, pay.getJSONObject("props").getInt("sum"))
        assertTrue(pay.getLong("duration") >= 20)
        server.stop()
    }
}
