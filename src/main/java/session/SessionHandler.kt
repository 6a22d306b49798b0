/*
 * Keeps at most one live recording session and routes activity and fragment lifecycle callbacks,
 * view-state changes and user, network and crash events into it. Most event kinds are also gated
 * on a mode that trackingSettings must report enabled. Server check and init responses pass
 * through handleCheckResponse and handleInitResponse. These persist the visitor and session ids
 * and report each new id once to the integration listener. startSession must run before anything
 * is recorded, and closeSession hands the session to sessionsToHandle before driving recorder,
 * upload, dispatcher and store shutdown in that order. Lists of excluded and tracked views and a
 * set of ignored classes are kept alongside.
 */
package session

import app.event.ConnectionEvent
import app.event.CrashEvent
import app.event.EventTrackingModeEvent
import app.event.Gesture
import app.event.KeyboardEvent
import app.event.Multitouch
import app.event.RageClick
import app.event.SelectorEvent
import network.intercept.model.InterceptedRequest
import app.api.model.CheckResponse
import app.api.model.InitResponse
import app.config.SdkState.SessionProvider
import app.rendering.simplified.RenderingData
import app.rendering.simplified.RenderingModeEvent
import app.config.services.AppComponents
import app.sdk.lib.core.util.log.Logger
import app.util.ViewGeometry
import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.smartlook.sdk.smartlook.analytic.api.EventTrackingMode
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewState
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewType
import com.smartlook.sdk.smartlook.integration.IntegrationListener
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import java.lang.ref.WeakReference

class SessionHandler {

  /**
   * Last rotation read from a session; getRotationAngle refreshes it while a session exists and
   * returns this cached value once none does.
   */
  @JvmField
  var rotationAngle = 0

  /**
   * Null before startSession and after cleanSession; every track and get call then does nothing or
   * returns a fallback.
   */
  private var currentSession: SessionInstance? = null

  private val trackingSettings by lazy { AppComponents.trackingSettings }

  private val viewRecorder by lazy { AppComponents.viewRecorder() }

  private val eventDispatcher by lazy { AppComponents.eventDispatcher }

  private val uploadManager by lazy { AppComponents.uploadQueue() }

  private val dataStore by lazy { AppComponents.dataStore }

  /**
   * Sessions detached by cleanSession, keyed by sessionName; a later session with the same name
   * replaces the earlier entry.
   */
  private val sessionsToHandle = HashMap<String, SessionInstance>()

  var integrationListener: IntegrationListener? = null
    set(value) {
      // Clearing both notified slots makes a new listener count as never told anything, so ids
      // already known are replayed to it even if a previous listener got them.
      notifiedValues[SESSION_ID_INDEX] = null
      notifiedValues[VISITOR_ID_INDEX] = null
      field = value
      value?.let { listener ->
        val existingSessionId = SessionProvider.getSessionId()
        val existingVisitorId = SessionProvider.visitorId
        existingSessionId?.let {
          listener.onSessionReady(it)
          // Recording the replayed id stops notifySessionReady from sending the same id to this
          // listener again.
          notifiedValues[SESSION_ID_INDEX] = it
        }
        existingVisitorId?.let {
          listener.onVisitorReady(it)
          notifiedValues[VISITOR_ID_INDEX] = it
        }
      }
    }

  // Both arrays hold the session id at index 0 and the visitor id at index 1
  private val lastValues = arrayOfNulls<String>(2)
  /**
   * Ids last passed to integrationListener; incoming ids are compared against these so each id is
   * reported once per listener.
   */
  private val notifiedValues = arrayOfNulls<String>(2)

  private fun notifySessionReady(sessionId: String?) {
    sessionId?.let { id ->
      if (id != lastValues[SESSION_ID_INDEX]) {
        persistSessionId(id)
      }
      // A repeated playUrl, such as two init responses for one session, reaches onSessionReady
      // only the first time; with no listener set nothing is recorded, and the setter replays the
      // id once a listener is attached.
      if (id != notifiedValues[SESSION_ID_INDEX]) {
        integrationListener?.apply {
          onSessionReady(id)
          notifiedValues[SESSION_ID_INDEX] = id
        }
      }
    }
  }

  private fun notifyVisitorReady(visitorId: String?) {
    visitorId?.let { id ->
      if (id != VISITOR_ID_DEFAULT && id != lastValues[VISITOR_ID_INDEX]) {
        persistVisitorId(id)
      }
      if (id != VISITOR_ID_DEFAULT && id != notifiedValues[VISITOR_ID_INDEX]) {
        integrationListener?.apply {
          onVisitorReady(id)
          notifiedValues[VISITOR_ID_INDEX] = id
        }
      }
    }
  }

  private fun persistSessionId(sessionId: String) {
    dataStore.putSessionId(sessionId, null)
  }

  private fun persistVisitorId(visitorId: String) {
    dataStore.putVisitorId(visitorId, null)
  }

  /**
   * Lifecycle callbacks are forwarded to the current session and evaluate to null when none
   * exists.
   */
  fun onActivityStarted(activity: Activity) = currentSession?.onActivityResumed(activity)

  fun onActivityChanged(activity: Activity, configChanges: Int) = currentSession?.addOrientationEvent(activity, configChanges)

  fun onActivityStopped(activity: Activity) = currentSession?.trackOrientation(activity)

  fun trackActivityState(activity: Activity, viewState: ViewState, forceWatch: Boolean) {
    trackViewState(ViewGeometry.getActivityName(activity), ViewType.ACTIVITY, viewState, forceWatch)
  }

  fun trackFragmentState(fragment: Fragment, viewState: ViewState, forceWatch: Boolean) {
    trackViewState(ViewGeometry.getFragmentName(fragment), ViewType.FRAGMENT, viewState, forceWatch)
  }

  fun trackViewState(name: String, viewType: ViewType, viewState: ViewState, forceWatch: Boolean) {
    // forceWatch bypasses the tracking-mode check, so a forced activity or fragment state is
    // recorded whenever a session exists.
    if (forceWatch || isEnabled(EventTrackingMode.IGNORE_NAVIGATION_INTERACTION)) {
      currentSession?.addViewEvent(name, viewType, viewState)
    }
  }

  fun saveSessionFrame(isClosed: Boolean, batteryLevelStart: Float, batteryLevelEnd: Float) = currentSession?.saveSessionFrame(isClosed, batteryLevelStart, batteryLevelEnd)

  /**
   * Selector clicks, focus changes, multitouch, gestures and keyboard events below share the
   * IGNORE_USER_INTERACTION gate.
   */
  fun trackSelectorClick(selector: SelectorEvent) {
    if (isEnabled(EventTrackingMode.IGNORE_USER_INTERACTION)) {
      currentSession?.addSelector(selector)
    }
  }

  fun trackFocusGain(focusGainSelector: SelectorEvent) {
    if (isEnabled(EventTrackingMode.IGNORE_USER_INTERACTION)) {
      currentSession?.addFocusGainSelector(focusGainSelector)
    }
  }

  fun trackFocusLost(focusLostSelector: SelectorEvent) {
    if (isEnabled(EventTrackingMode.IGNORE_USER_INTERACTION)) {
      currentSession?.addFocusLostSelector(focusLostSelector)
    }
  }

  fun trackMultitouch(multitouch: Multitouch) {
    if (isEnabled(EventTrackingMode.IGNORE_USER_INTERACTION)) {
      currentSession?.addMultitouch(multitouch)
    }
  }

  fun trackGesture(gesture: Gesture) {
    if (isEnabled(EventTrackingMode.IGNORE_USER_INTERACTION)) {
      currentSession?.addGesture(gesture)
    }
  }

  fun trackKeyboardEvent(keyboardEvent: KeyboardEvent) {
    if (isEnabled(EventTrackingMode.IGNORE_USER_INTERACTION)) {
      currentSession?.addKeyboardEvent(keyboardEvent)
    }
  }

  fun trackRageClick(rageClick: RageClick) {
    if (isEnabled(EventTrackingMode.IGNORE_RAGE_CLICKS)) {
      currentSession?.addRageClick(rageClick)
    }
  }

  /**
   * Connection, rendering-mode, tracking-mode, intercepted-request and crash events below are kept
   * only when FULL_TRACKING is enabled.
   */
  fun trackConnectionEvent(connectionEvent: ConnectionEvent) {
    if (isEnabled(EventTrackingMode.FULL_TRACKING)) {
      currentSession?.addConnectionEvent(connectionEvent)
    }
  }

  fun trackRenderingModeEvent(renderingModeEvent: RenderingModeEvent) {
    if (isEnabled(EventTrackingMode.FULL_TRACKING)) {
      currentSession?.addRenderingModeEvent(renderingModeEvent)
    }
  }

  fun trackEventTrackingModeEvent(eventTrackingModeEvent: EventTrackingModeEvent) {
    if (isEnabled(EventTrackingMode.FULL_TRACKING)) {
      currentSession?.addEventTrackingModeEvent(eventTrackingModeEvent)
    }
  }

  fun trackInterceptedRequest(interceptedRequest: InterceptedRequest) {
    if (isEnabled(EventTrackingMode.FULL_TRACKING)) {
      currentSession?.addInterceptedRequest(interceptedRequest)
    }
  }

  fun trackCrashEvent(crashEvent: CrashEvent) {
    if (isEnabled(EventTrackingMode.FULL_TRACKING)) {
      currentSession?.addCrashEvent(crashEvent)
    }
  }

  /**
   * Rendering data skips the tracking-mode check and is dropped only when no session exists.
   */
  fun trackRenderingData(renderingData: RenderingData) {
    currentSession?.addRenderingData(renderingData)
  }

  /**
   * Calling it again while a session exists has no effect, so the running session is never
   * replaced.
   */
  fun startSession() {
    if (currentSession == null) {
      currentSession = SessionInstance().also {
        it.startSession()
      }
    }
  }

  /**
   * The session is parked in sessionsToHandle rather than discarded, so getSessionByKey and
   * hasPendingSessions still see it after currentSession is cleared.
   */
  fun cleanSession() {
    currentSession?.let {
      sessionsToHandle[it.sessionName] = it
    }
    currentSession = null

    Logger.log(LogAspect.PRIVATE, TAG, "Session cleaned")
    sessionsToHandle.forEach { (_, session) ->
      Logger.log(LogAspect.PRIVATE, TAG, "Session cleaned: hashmapObjects=[$session]")
    }
  }

  fun getSessionName() = currentSession?.sessionName

  /**
   * Looks up a detached session by key and falls back to the current session when nothing is
   * stored under that key.
   */
  fun getSessionByKey(sessionKey: String = DEFAULT_SESSION_KEY) = sessionsToHandle[sessionKey] ?: currentSession

  fun getSessionId() = currentSession?.sessionName ?: ""

  fun getSessionStartTime() = currentSession?.start ?: 0L

  /**
   * Needs a running session: with currentSession null the !! throws NullPointerException.
   */
  fun getRecordCounterValue() = currentSession!!.getRecordCounterValue()

  fun getCheckResponse() = currentSession?.checkResponse

  fun getRotationAngle(): Int {
    currentSession?.let {
      rotationAngle = it.getRotationAngle()
    }

    return rotationAngle
  }

  fun getInitResponse(key: String) = currentSession?.getInitResponse(key)

  /**
   * Measured from videoStart: with videoStart 1000 and the clock at 6000 it returns 5000; a
   * videoStart of zero or below, or no session, gives -1.
   */
  fun getSessionDuration() = currentSession?.videoStart?.takeIf { it > 0 }?.let { System.currentTimeMillis() - it } ?: -1L

  fun getCurrentActivity(): Activity? = currentSession?.getActivity()

  fun getCurrentView(): View? = currentSession?.getRootView()

  fun hasSession() = (currentSession != null)

  /**
   * True while the current session is closing or any detached session remains in sessionsToHandle.
   */
  fun hasPendingSessions() = currentSession?.isClosing == true || sessionsToHandle.isNotEmpty()

  fun hasDefaultSession() =
    getSessionByKey() != null

  fun isSessionRecording() = currentSession?.canRecord == true

  fun onRecordOrderChanged(recordOrder: String) = currentSession?.requestInitResponse(recordOrder)

  fun handleCheckResponse(checkResponse: CheckResponse) {
    currentSession?.apply {
      // The visitor id is notified before the session stores the response; without a session
      // neither happens, but the identify call below still runs whenever user data is not synced.
      notifyVisitorReady(checkResponse.visitorUrl)
      updateCheckResponse(checkResponse)
    }
    if (!SessionProvider.isUserDataSynced()) AppComponents.userProperties().callIdentify()
  }

  fun handleInitResponse(initResponse: InitResponse, key: String) {
    currentSession?.apply {
      // playUrl serves as the session id that is persisted and reported to the listener.
      notifySessionReady(initResponse.playUrl)
      addInitResponse(initResponse, key)
    }
  }

  fun setVideoStart(start: Long) = currentSession?.setVideoStart(start)

  fun closeSession(reason: String) {
    Logger.log(LogAspect.PRIVATE, TAG, "Closing session")
    // Read before cleanSession, which clears currentSession and leaves getSessionId with no
    // session name to return.
    val sessionId = getSessionId()
    trackingSettings.onSessionClosed(reason)
    // The stored init response is saved back with playUrl cleared and its other fields unchanged.
    SessionProvider.getInitResponse()?.apply {
      this.playUrl = null
      SessionProvider.saveInitResponse(this)
    }
    cleanSession()
    // The first argument is true only when reason equals EVENT_CRASH; pending uploads, the event
    // flush and the store save follow the recorder call.
    viewRecorder.handleSessionClose(reason == EVENT_CRASH, sessionId, true)
    uploadManager.uploadPending()
    eventDispatcher.flush()
    dataStore.save()
  }

  /**
   * Views are held through weak references, so registering one does not keep it alive;
   * getExcludedViews and getTrackedViews return copies that may contain cleared references.
   */
  fun addExcludedView(view: View) = excludedViews.add(WeakReference(view))

  fun removeExcludedView(view: View) = removeViewFromList(view, excludedViews)

  fun getExcludedViews() = excludedViews.toList()

  fun addTrackedView(view: View) = trackedViews.add(WeakReference(view))

  fun addIgnoredClass(clazz: Class<*>) = ignoredClasses.add(clazz)

  fun removeTrackedView(view: View) = removeViewFromList(view, trackedViews)

  fun removeIgnoredClass(clazz: Class<*>?): Boolean = ignoredClasses.remove(clazz)

  fun getTrackedViews() = trackedViews.toList()

  /**
   * Each stored Class<*> is cast to Class<Any> unchecked; because of erasure the cast cannot fail
   * at runtime.
   */
  @Suppress("UNCHECKED_CAST")
  fun getIgnoredClasses() = ignoredClasses.toList().map { it as Class<Any> }

  private val excludedViews = ArrayList<WeakReference<View>>()

  private val trackedViews = ArrayList<WeakReference<View>>()

  /**
   * Insertion-ordered set, so adding a class twice keeps one entry and getIgnoredClasses preserves
   * the order classes were added.
   */
  private val ignoredClasses = LinkedHashSet<Class<*>>()

  /**
   * Must stay below the three collections above, since property initialisers and init blocks run
   * in source order. EditText is always ignored, and with FLAVOR set to "react" the check passes,
   * so WebView is ignored too.
   */
  init {
    ignoredClasses.add(EditText::class.java)

    if (FLAVOR != "cordova") {
      ignoredClasses.add(WebView::class.java)
    }
  }

  // Removes only the first reference that still points to the given view
  private fun removeViewFromList(view: View, list: MutableList<WeakReference<View>>) {
    for (index in list.indices) {
      // Cleared references are skipped and stay in the list; returning right after removeAt avoids
      // walking indices that just shifted.
      if (list[index].get() != null && list[index].get() == view) {
        list.removeAt(index)
        return
      }
    }
  }

  /**
   * Delegates to trackingSettings on each call, so the gate reflects the current mode for every
   * event rather than a cached one.
   */
  private fun isEnabled(trackingMode: EventTrackingMode) = trackingSettings.isEnabled(trackingMode)

  companion object {
    private const val SESSION_ID_INDEX = 0
    private const val VISITOR_ID_INDEX = 1

    private const val VISITOR_ID_DEFAULT = "null"

    private const val DEFAULT_SESSION_KEY = ""

    private const val EVENT_CRASH = "crash"

    private const val FLAVOR = "react"

    private const val TAG = "SessionHandler"
  }
}
