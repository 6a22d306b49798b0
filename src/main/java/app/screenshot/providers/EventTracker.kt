package app.screenshot.providers

import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import app.api.ApiCallback
import app.api.model.GeneralResponse
import app.config.SdkState.SessionProvider
import app.config.services.AppComponents
import app.core.json.JsonSerializable
import app.event.KeyboardEvent
import app.event.ViewFrame
import app.sdk.lib.core.util.ActivityTracker
import app.sdk.lib.core.util.bundle.BundleConverter
import app.sdk.lib.core.util.log.Logger
import app.sdk.recorder.lib.util.IdGenerator
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's custom events: named events, timed events ended or cancelled by their id, the
 * properties added to each of them, and their sending to the recording server.
 */
object EventTracker {

    /** A timed event between its start and its end or cancel. */
    private class TimedStart(val name: String, val properties: JSONObject?, val start: Long = System.currentTimeMillis())

    private val timedEvents = HashMap<String, TimedStart>()
    private val pending = ArrayList<JSONObject>()
    private var frameRate = DEFAULT_FPS

    /** The touch layout and keyboard state that each session record carries. */
    var touchLayout: String? = null
    var keyboardState = false

    fun setFps(fps: Int) {
        frameRate = fps
    }

    fun fps() = frameRate

    fun trackNamed(eventName: String) = record(eventName, null)

    fun sendEventWithJson(eventName: String, eventProperties: JSONObject) = record(eventName, eventProperties)

    fun sendNamedEventWithBundle(eventName: String, bundle: Bundle?) = record(eventName, BundleConverter.toJson(bundle))

    /** Starts a timed event; returns the id that ends or cancels it. */
    @Synchronized
    fun trackWithJson(eventName: String, eventProperties: JSONObject?): String =
        IdGenerator.newId().also { timedEvents[it] = TimedStart(eventName, eventProperties) }

    fun trackWithBundle(eventName: String, bundle: Bundle?) = trackWithJson(eventName, BundleConverter.toJson(bundle))

    fun sendEvent(eventId: String) = finish(eventId, null, null)

    fun sendEventWithProperties(eventId: String, eventProperties: JSONObject) = finish(eventId, null, eventProperties)

    fun sendEventWithBundle(eventId: String, bundle: Bundle?) = finish(eventId, null, BundleConverter.toJson(bundle))

    fun flushWithReason(eventId: String, reason: String) = finish(eventId, reason, null)

    fun flushWithJson(eventId: String, reason: String, eventProperties: JSONObject) = finish(eventId, reason, eventProperties)

    fun flushWithBundle(eventId: String, reason: String, bundle: Bundle?) = finish(eventId, reason, BundleConverter.toJson(bundle))

    /**
     * Adds properties to every event that follows; without [overwrite] the keys already set keep
     * their values.
     */
    @Synchronized
    fun setSessionProperties(properties: JSONObject, overwrite: Boolean) {
        val sessionProps = SessionProvider.sessionProps ?: JSONObject()
        properties.keys().forEach { key ->
            if (overwrite || !sessionProps.has(key)) sessionProps.put(key, properties.get(key))
        }
        SessionProvider.sessionProps = sessionProps
    }

    /** The address of the named event at the visitor's page, or null before the server gave it. */
    fun eventUrl(eventName: String): String? {
        val visitorUrl = SessionProvider.visitorUrl ?: SessionProvider.getCheckResponse()?.visitorUrl ?: return null
        return Uri.parse(visitorUrl).buildUpon().appendQueryParameter(EVENT, eventName).build().toString()
    }

    /** Records the pressed key at the frame of the focused view. */
    fun trackKey(key: String) {
        val frame = ActivityTracker.currentActivity()?.currentFocus?.let { view ->
            Rect().also { view.getGlobalVisibleRect(it) }.let(::ViewFrame)
        } ?: ViewFrame()
        AppComponents.sessionManager().trackKeyboardEvent(KeyboardEvent(key, frame))
    }

    /** Sends the recorded events to the server; those it does not take wait for the next flush. */
    fun flush() {
        val events = synchronized(this) { ArrayList(pending).also { pending.clear() } }
        if (events.isEmpty()) return

        val request = object : JsonSerializable {
            override fun toJson(): JSONObject = JSONObject().apply {
                put("vid", SessionProvider.getCheckResponse()?.visitorId)
                put("sid", SessionProvider.currentSessionId)
                put("events", JSONArray(events))
            }
        }
        AppComponents.provideRecorderApi().sendCustomEvents(request, ApiCallback(object : ApiCallback.ResponseCallback<GeneralResponse> {
            override fun onSuccess(response: GeneralResponse) {
                if (!response.isOk()) onFailure()
            }

            override fun onFailure() {
                Logger.warning(LogAspect.REST, TAG, "Sending ${events.size} custom events failed")
                synchronized(this@EventTracker) { pending.addAll(0, events) }
            }
        }))
    }

    /** Ends ([reason] null) or cancels the timed event of [eventId], with its duration. */
    private fun finish(eventId: String, reason: String?, properties: JSONObject?) {
        val started = synchronized(this) { timedEvents.remove(eventId) }
        if (started == null) {
            Logger.warning(LogAspect.PUBLIC, TAG, "No timed event with id [$eventId]")
            return
        }
        record(started.name, merge(started.properties, properties), started.start) {
            put(DURATION, System.currentTimeMillis() - started.start)
            reason?.let { put(REASON, it) }
        }
    }

    /** Records an event with its properties merged over the session properties. */
    @Synchronized
    private fun record(name: String, properties: JSONObject?, time: Long = System.currentTimeMillis(), extra: JSONObject.() -> Unit = {}) {
        pending.add(JSONObject().apply {
            put(NAME, name)
            put(PROPERTIES, merge(SessionProvider.sessionProps, properties))
            put(TIME, time)
            extra()
        })
    }

    private fun merge(base: JSONObject?, over: JSONObject?) = JSONObject().apply {
        listOfNotNull(base, over).forEach { json -> json.keys().forEach { put(it, json.get(it)) } }
    }

    private const val TAG = "EventTracker"
    private const val DEFAULT_FPS = 2
    private const val EVENT = "event"
    private const val NAME = "name"
    private const val PROPERTIES = "props"
    private const val TIME = "time"
    private const val DURATION = "duration"
    private const val REASON = "reason"
}
