/*
 * Collects one recording session's events into per-kind lists and writes them out as numbered
 * frame records. Event adders append only while metricsInProgress is false. saveSessionFrame
 * raises that flag, serializes the lists with recordCounter as the order, and writes them through
 * FileStore. It then increments the counter and either marks the session closing or starts fresh
 * lists for the next record. Init responses are stored per record order, and requestMissingInit
 * walks orders 0 through recordCounter to request the first one that is missing. startSession sets
 * start once; until then start stays 0.
 */
package session

import app.event.ConnectionEvent
import app.event.CrashEvent
import app.event.EventTrackingModeEvent
import app.event.Gesture
import app.event.KeyboardEvent
import app.event.Multitouch
import app.event.OrientationEvent
import app.event.RageClick
import app.event.SelectorEvent
import app.event.ViewEvent
import network.intercept.model.InterceptedRequest
import app.config.SdkState
import app.rendering.stats.FrameStats
import app.sdk.recorder.lib.util.ConnectionInfo
import app.storage.file.FileStore
import app.sdk.recorder.lib.util.IdGenerator
import app.sdk.recorder.lib.util.ListTrimmer
import app.util.ViewGeometry
import app.sdk.lib.core.util.log.Logger
import app.api.model.CheckResponse
import app.api.model.InitResponse
import app.config.services.AppComponents
import app.rendering.simplified.RenderingData
import app.rendering.simplified.RenderingModeEvent
import app.screenshot.metrics.FrameMetricsCollector
import app.screenshot.providers.EventTracker
import app.sdk.recorder.lib.core.screenshot.mask.MaskProvider
import app.sdk.recorder.lib.core.session.record.SessionFrameRecord
import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.Surface
import com.smartlook.sdk.smartlook.analytic.api.EventTrackingMode
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewState
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewType
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class SessionInstance() {
    companion object;
    private val sessionKeyStore by lazy { AppComponents.sessionKeyStore() }
    private val recorderApiHandler by lazy { AppComponents.recorderApiHandler() }
    private val uploadQueue by lazy { AppComponents.uploadQueue() }
    private val deviceConfig by lazy { AppComponents.deviceConfig() }
    private val viewRecorder by lazy { AppComponents.viewRecorder() }


    /**
     * Scans orders from 0 through recordCounter inclusive, sends one session request for the first
     * order with no stored init response, then stops, so each call sends at most one request.
     * Example: recordCounter 2 with responses for "0" and "1" requests "2"; if "0", "1" and "2"
     * all exist, nothing is sent.
     */
    private fun requestMissingInit() {
        var requestId = 0
        val max = recordCounter
        while (requestId <= max) {
            if (initResponses[requestId.toString()] == null) {
                recorderApiHandler.sendSessionRequest(false, sessionName, requestId.toString())
                break
            }
            requestId++
        }
    }

    /**
     * Weak reference, so the session does not keep the activity alive; getActivity and getRootView
     * return null once the activity is collected.
     */
    internal var activityRef: WeakReference<Activity>? = null

    /**
     * Session name
     */
    val sessionName: String = IdGenerator.nextSessionName()
    /**
     * Timestamp since record start
     */
    var start: Long = 0
        private set
    /**
     * Timestamp since video record start
     */
    var videoStart: Long = 0
        private set








    internal var checkResponse: CheckResponse? = null
    /**
     * Keys are recording orders sent with init requests.
     */
    private val initResponses = hashMapOf<String, InitResponse>()
    var initToken: String? = null
        private set
    var isClosing: Boolean = false
        private set

    /**
     * Order of the record being collected; saveSessionFrame uses it as the record order and file
     * key, then increments it.
     */
    private var recordCounter: Int = 0
    /**
     * Start time per view name, written on ViewState.START and read by calculateViewDuration; the
     * first startSession replaces it with an empty map.
     */
    internal var viewStarts: HashMap<String, Long> = hashMapOf()

    /**
     * True only while saveSessionFrame runs; every add path checks it and skips its item, so the
     * lists are not changed while they are serialized and replaced.
     */
    private val metricsInProgress = AtomicBoolean(false)


    /**
     * After a non-closing frame, these lists are replaced with new empty ones, except orientation,
     * connection, rendering-mode and event-tracking-mode events, which are passed through
     * ListTrimmer.trimBefore with the new start.
     */
    private var activeViews = mutableListOf<ViewEvent>()
    private var selectors = mutableListOf<SelectorEvent>()
    private var rageClicks = mutableListOf<RageClick>()
    private var keyboardEvents = mutableListOf<KeyboardEvent>()
    private var multitouches = mutableListOf<Multitouch>()
    private var orientationEvents = mutableListOf<OrientationEvent>()
    private var interceptedRequests = mutableListOf<InterceptedRequest>()
    private var connectionEvents = mutableListOf<ConnectionEvent>()
    private var renderingModeEvents = mutableListOf<RenderingModeEvent>()
    private var eventTrackingModeEvents = mutableListOf<EventTrackingModeEvent>()
    private var crashEvents = mutableListOf<CrashEvent>()
    private var gestures = mutableListOf<Gesture>()
    private var renderingData = mutableListOf<RenderingData>()

    /**
     * Each resume seeds the current connection, rendering mode and tracking modes through
     * ListTrimmer.add, guarded by the same flag that addIfActive checks.
     */
    private fun addInitialConnectionEvent() {
        if (!metricsInProgress.get()) {
            ListTrimmer.add(connectionEvents, ConnectionEvent(ConnectionInfo.current()))
        }
    }

    private fun addInitialRenderingMode() {
        if (!metricsInProgress.get()) {
            ListTrimmer.add(
                renderingModeEvents,
                RenderingModeEvent(SdkState.SessionProvider.defaultRenderingMode)
            )
        }
    }

    private fun addInitialEventTracking() {
        if (!metricsInProgress.get()) {
            ListTrimmer.add(
                eventTrackingModeEvents,
                EventTrackingModeEvent(
                    EventTrackingMode.fromValue(SdkState.SessionProvider.trackingModes)
                )
            )
        }
    }

    /**
     * Adds a view START for the activity only when deviceConfig supports
     * IGNORE_NAVIGATION_INTERACTION, then stores the activity and appends connection, rendering
     * mode, tracking modes and display orientation.
     */
    fun onActivityResumed(activity: Activity) {
        if (deviceConfig.supports(
                EventTrackingMode.IGNORE_NAVIGATION_INTERACTION
            )
        ) {
            addViewEvent(
                ViewGeometry.getActivityName(activity),
                ViewType.ACTIVITY,
                ViewState.START
            )
        }
        activityRef = WeakReference(activity)
        addInitialConnectionEvent()
        addInitialRenderingMode()
        addInitialEventTracking()
        trackOrientation(activity)
    }


    private fun initRendering() {
        if (!canRecord) {
            viewRecorder.reset()
            viewRecorder.register(sessionName)
        }
    }

    fun getActivity() = activityRef?.get()

    fun getRecordCounterValue() = recordCounter

    /**
     * Converts the last recorded orientation to degrees; an empty list, or any value other than
     * the three rotation constants, gives 0.
     */
    fun getRotationAngle() = when (orientationEvents.isNotEmpty()) {
        true -> when (orientationEvents.last().orientation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        else -> 0
    }


    fun trackOrientation(activity: Activity) {
        // Display rotation 2 (180 degrees) is recorded as 0
        val orientation = when (activity.windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> Surface.ROTATION_90
            Surface.ROTATION_270 -> Surface.ROTATION_270
            else -> 0
        }
        if (!metricsInProgress.get()) {
            ListTrimmer.add(orientationEvents, OrientationEvent(orientation))
        }
    }

    fun addSelector(selector: SelectorEvent) {
        addIfActive(selector, selectors)
    }

    /**
     * Without a check response, asks recorderApiHandler to update the session; once one exists,
     * requests the init response for the first order still missing one.
     */
    fun requestInitResponse(key: String?) {
        if (checkResponse == null) {
            recorderApiHandler.updateSession(false, sessionName)
        } else {
            requestMissingInit()
        }
    }

    fun addFocusLostSelector(focusLostSelector: SelectorEvent) {
        addIfActive(focusLostSelector, selectors)
    }

    /**
     * True only when a check response exists and an init response is stored under the order's
     * decimal string.
     */
    fun hasInitResponse(recordOrder: Int) =
        checkResponse != null && initResponses[recordOrder.toString()] != null

    fun getRootView() = getActivity()?.window?.peekDecorView()?.rootView

    fun hasInitResponseKey(recordOrder: String): Boolean {
        return checkResponse != null && initResponses[recordOrder] != null
    }

    /**
     * Records orientation only when the activity's requested orientation follows the sensor
     * (unspecified, sensor or full sensor); activities locked to an orientation add nothing.
     */
    fun addOrientationEvent(activity: Activity, orientation: Int) {

        if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            || activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR
            || activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        ) {
            if (!metricsInProgress.get()) {
                ListTrimmer.add(orientationEvents, OrientationEvent(orientation))
            }
        }
    }

    /**
     * Requires both the init response for this order and canRecord, which is evaluated again on
     * every call.
     */
    fun isReadyToRecord(recordOrder: Int): Boolean {
        return hasInitResponse(recordOrder) && canRecord
    }

    /**
     * One timestamp serves as both seenAt and the duration end point. A START first gets duration
     * -1, then overwrites any earlier start stored for the same name.
     */
    fun addViewEvent(name: String, type: ViewType, state: ViewState) {
        val seenAt = System.currentTimeMillis()
        val viewDuration = calculateViewDuration(seenAt, name, state)

        if (state == ViewState.START) {
            viewStarts[name] = seenAt
        }

        addIfActive(
            ViewEvent(
                viewClass = name,
                viewType = type,
                state = state,
                viewDuration = viewDuration,
                seenAt = seenAt
            ),
            activeViews
        )
    }

    /**
     * START always gives -1. Other states subtract the stored start for the same name. A missing
     * start makes the !! throw, which becomes 0L, and both that and a stored 0 map to -1. Example:
     * start stored at 1000 and END at 3500 gives 2500.
     */
    private fun calculateViewDuration(timestamp: Long, id: String, state: ViewState): Long {
        return when (state) {
            ViewState.START -> -1
            else -> try {
                viewStarts[id]!!
            } catch (e: NullPointerException) {
                0L
            }.let { start ->
                when (start) {
                    0L -> -1
                    else -> timestamp - start
                }
            }
        }
    }

    fun addRageClick(rageClick: RageClick) {
        addIfActive(rageClick, rageClicks)
    }

    fun addFocusGainSelector(focusGainSelector: SelectorEvent) {
        addIfActive(focusGainSelector, selectors)
    }

    fun addMultitouch(multitouch: Multitouch) {
        addIfActive(multitouch, multitouches)
    }

    fun addGesture(gesture: Gesture) {
        addIfActive(gesture, gestures)
    }

    fun addKeyboardEvent(keyboardEvent: KeyboardEvent) {
        addIfActive(keyboardEvent, keyboardEvents)
    }

    fun addInterceptedRequest(interceptedRequest: InterceptedRequest) {
        addIfActive(interceptedRequest, interceptedRequests)
    }

    fun addConnectionEvent(connectionEvent: ConnectionEvent) {
        addIfActive(connectionEvent, connectionEvents)
    }

    fun addRenderingModeEvent(renderingModeEvent: RenderingModeEvent) {
        addIfActive(renderingModeEvent, renderingModeEvents)
    }

    fun addEventTrackingModeEvent(eventTrackingModeEvent: EventTrackingModeEvent) {
        addIfActive(eventTrackingModeEvent, eventTrackingModeEvents)
    }

    fun addCrashEvent(crashEvent: CrashEvent) {
        addIfActive(crashEvent, crashEvents)
    }

    fun addRenderingData(renderingData: RenderingData) {
        addIfActive(renderingData, this.renderingData)
    }



    /**
     * Only the first value after each reset is kept; saveSessionFrame sets videoStart back to 0
     * for the next record.
     */
    fun setVideoStart(start: Long) {
        if (videoStart == 0L) videoStart = start
    }

    /**
     * The current list objects go into the SessionFrameRecord. Afterwards they are swapped for new
     * instances rather than cleared, so this method never empties the lists it passed on. Events
     * arriving while the flag is set are dropped, not queued.
     */
    fun saveSessionFrame(
        isClosed: Boolean,
        batteryLevelStart: Float,
        batteryLevelEnd: Float
    ) {
        metricsInProgress.set(true)

        // Uses a default FrameStats when SdkState has no frame metrics.
        val appFrameMetrics = SdkState.frameMetrics ?: FrameStats()
        // Duration runs from start to now; if startSession has not run, start is still 0.
        val metrics = SessionFrameRecord(
            multiTouches = multitouches,
            selectors = selectors,
            rageClicks = rageClicks,
            views = activeViews,
            orientations = orientationEvents,
            keyboardEvents = keyboardEvents,
            interceptedRequests = interceptedRequests,
            connectionEvents = connectionEvents,
            renderingModeEvents = renderingModeEvents,
            eventTrackingModeEvents = eventTrackingModeEvents,
            crashEvents = crashEvents,
            renderingData = renderingData,
            gestures = gestures,
            config = deviceConfig.config(),
            order = recordCounter,
            isClosingRecord = isClosed,
            start = start,
            duration = System.currentTimeMillis() - start,
            videoStart = videoStart,
            batteryLevelStart = batteryLevelStart,
            batteryLevelEnd = batteryLevelEnd,
            appFrameTime = appFrameMetrics.totalTime(),
            appFrameJank = appFrameMetrics.jankCount(),
            touchLayout = EventTracker.touchLayout,
            keyboardState = EventTracker.keyboardState
        )
        Logger.log(
            LogAspect.PRIVATE,
            "SessionFrameMetrics",
            FrameMetricsCollector.takeSnapshot().toString()
        )

        // The file is keyed by the current counter before it is incremented, so the file name
        // matches the order inside the JSON.
        val path = FileStore.getSessionFileByRecord(true, sessionName, recordCounter.toString())
        val data = metrics.toJson().toString()
        FileStore.writeText(data, path)
        Logger.log(LogAspect.PRIVATE, "SessionInstance", "Saving session to path=[${path.path}]")
        Logger.log(LogAspect.PRIVATE, "SessionInstance", "Serialized data:\n$data")





        // On close, the lists and start are left as they are and only isClosing is set.
        recordCounter += 1
        if (isClosed) {
            isClosing = true
        } else {
            // The counter now points at the next record, so the scan reaches the new order if
            // earlier ones already have responses.
            if (checkResponse != null) {
                requestMissingInit()
            }
            // The new start is both the next record's start time and the cutoff passed to
            // trimBefore below.
            start = System.currentTimeMillis()
            videoStart = 0
            activeViews = mutableListOf()
            selectors = mutableListOf()
            rageClicks = mutableListOf()
            keyboardEvents = mutableListOf()
            multitouches = mutableListOf()
            interceptedRequests = mutableListOf()
            crashEvents = mutableListOf()
            renderingData = mutableListOf()
            gestures = mutableListOf()
            orientationEvents = ListTrimmer.trimBefore(orientationEvents, start)
            connectionEvents = ListTrimmer.trimBefore(connectionEvents, start)
            renderingModeEvents = ListTrimmer.trimBefore(renderingModeEvents, start)
            eventTrackingModeEvents = ListTrimmer.trimBefore(eventTrackingModeEvents, start)
        }
        // Re-enables event collection for the next record.
        metricsInProgress.set(false)
    }

    /**
     * Keeps the check response in memory and writes its JSON to the session init info file;
     * hasInitResponse and isInitialized depend on it being set.
     */
    fun updateCheckResponse(checkResponse: CheckResponse) {
        this.checkResponse = checkResponse
        FileStore.writeJson(
            checkResponse.toJson(),
            FileStore.getSessionInitInfoFile(true, sessionName)
        )
    }

    /**
     * Stores the response under its order, and its sid becomes initToken. If the order's record is
     * already saved (order below recordCounter) and its file reads back non-null, the record is
     * queued for upload. Example: counter 3 with a response for "1" uploads record 1, then
     * requests the first order in 0..3 that is still missing.
     */
    fun addInitResponse(initResponse: InitResponse, recordOrder: String) {
        initResponses[recordOrder] = initResponse
        initToken = initResponse.sid
        val initResponseJson = initResponse.toJson().toString()
        FileStore.writeText(initResponseJson, FileStore.getSessionRecordingInfoFile(true, sessionName, recordOrder))
        if (recordOrder.toInt() < recordCounter) {
            val record = FileStore.readFileText(FileStore.getSessionFileByRecord(false, sessionName, recordOrder))
            if (record != null) {
                uploadQueue.uploadRecord(sessionName, false, recordOrder)
            }
        }
        requestMissingInit()
    }

    fun getInitResponse(recordOrder: String) = initResponses[recordOrder]

    /**
     * True when the order has its init response but recording is currently not possible.
     */
    fun isPendingRecording(recordOrder: Int) =
        hasInitResponse(recordOrder) && !canRecord


    // Events are dropped while a frame record is being built
    private fun <T> addIfActive(item: T, list: MutableList<T>) {
        if (!metricsInProgress.get()) list.add(item)
    }


    /**
     * Setup runs only while start is 0, so it happens once: it stores the session key, updates the
     * session, resets viewStarts and sets start. Later calls change nothing.
     */
    fun startSession() {
        val now = System.currentTimeMillis()
        if (start == 0L) {
            Logger.log(LogAspect.PRIVATE, "SessionInstance", "First start setup")
            sessionKeyStore.storeSessionKey(sessionName)
            recorderApiHandler.updateSession(false, sessionName)
            viewStarts = hashMapOf()
            start = now
        }
    }

    /**
     * Checks the order currently being collected, not earlier ones.
     */
    val isInitialized: Boolean get() = checkResponse != null && initResponses[recordCounter.toString()] != null
    /**
     * Recomputed on every read, including a call to FileStore.tryToFreeSpaceForWrite. A missing
     * check response counts as recording enabled, and API levels below JELLY_BEAN_MR2 always give
     * false.
     */
    val canRecord: Boolean
        get() = (checkResponse == null || checkResponse!!.isRecordingEnabled) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                FileStore.tryToFreeSpaceForWrite() &&
                MaskProvider.mask(1) != null

    override fun toString(): String {
        return "SessionInstance{" +
                "activeViews=" + activeViews +
                ", selectors=" + selectors +
                ", rage_clicks=" + rageClicks +
                ", keyboard_events" + keyboardEvents +
                ", multitouches=" + multitouches +
                ", orientation_events=" + orientationEvents +
                ", intercepted_Requests=" + interceptedRequests +
                ", gestures=" + gestures +
                ", weakActivity=" + activityRef +
                ", sessionName='" + sessionName + '\'' +
                ", start=" + start +
                ", videoStart=" + videoStart +
                ", checkResponse=" + checkResponse +
                ", initResponses=" + initResponses +
                ", isClosing=" + isClosing +
                ", recordCounter=" + recordCounter +
                '}'
    }

}
