package app.analytics.facade

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import app.event.EventTrackingModeEvent
import app.sdk.lib.core.analytics.monitoring.system.crash.CrashReporter
import app.sdk.lib.core.config.EnvironmentConfig
import app.config.SdkState.SessionProvider
import app.rendering.simplified.RenderingModeEvent
import app.sdk.lib.core.session.facade.rendering.RenderingModeMapper
import app.config.services.AppComponents
import app.video.mask.FrameMasker
import app.screenshot.providers.EventTracker
import app.sdk.lib.core.util.ActivityTracker
import app.core.AppInfo
import app.storage.file.FileStore
import app.sdk.lib.core.util.bundle.BundleConverter
import app.utils.extensions.toStringList
import app.sdk.lib.core.util.log.LogUtil
import app.sdk.lib.core.util.log.Logger

import com.segment.analytics.Middleware
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.analytic.api.EventTrackingMode
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewState
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewType
import com.smartlook.sdk.smartlook.core.api.annotation.CrashTrackingMode
import com.smartlook.sdk.smartlook.core.api.annotation.RenderingMode
import com.smartlook.sdk.smartlook.core.api.annotation.RenderingModeOption
import com.smartlook.sdk.smartlook.core.api.model.LogListener
import com.smartlook.sdk.smartlook.core.session.model.UserProperties
import com.smartlook.sdk.smartlook.integration.IntegrationListener
import com.smartlook.sdk.smartlook.integration.model.Integration
import com.smartlook.sdk.smartlook.integration.segment.SegmentMiddlewareOption
import com.smartlook.sdk.smartlook.util.annotation.LogAspect

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.util.Locale

abstract class AnalyticsFacade {

    /**
     * Components are resolved lazily on first use, not when the facade is constructed.
     */
    private val crashReporter by lazy { AppComponents.crashReporter() }
    private val crashTracking by lazy { AppComponents.crashTracking() }
    private val performanceMonitor by lazy { AppComponents.performanceMonitor() }
    private val viewRecorder by lazy { AppComponents.viewRecorder() }
    private val eventTracker by lazy { AppComponents.eventTracker() }
    private val sessionManager by lazy { AppComponents.sessionManager() }
    private val userProperties by lazy { AppComponents.userProperties() }
    private val userSession by lazy { AppComponents.userSession() }
    private val integrationManager by lazy { AppComponents.integrationManager() }
    private val settings by lazy { AppComponents.settings() }
    private val middlewareFactory by lazy { AppComponents.middlewareFactory() }

    var savedRenderingMode: String? = null

    fun currentRenderingMode(): RenderingMode? = RenderingModeMapper.toRenderingMode(SessionProvider.defaultRenderingMode)

    fun currentRenderingModeOption(): RenderingModeOption? = RenderingModeMapper.toRenderingModeOption(SessionProvider.defaultRenderingMode)

    /**
     * initialized is checked first, so the lazy recorder and session manager are not created
     * before setup.
     */
    fun isRecording() = initialized && viewRecorder.recordingState().get() && sessionManager.isSessionRecording()

    fun trackView(name: String, viewType: ViewType, viewState: ViewState) {
        if (isSetUp()) sessionManager.trackViewState(name, viewType, viewState, true)
    }

    fun trackEvent(eventId: String) {
        if (isSetUp()) eventTracker.sendEvent(eventId)
    }

    fun trackEventWithJson(eventName: String, eventProperties: JSONObject): String? {
        return if (isSetUp()) eventTracker.trackWithJson(eventName, eventProperties) else null
    }

    fun trackEventWithBundle(eventName: String, bundle: Bundle?): String? {
        return if (isSetUp()) eventTracker.trackWithBundle(eventName, bundle) else null
    }

    fun sendEventWithJson(eventName: String, eventProperties: JSONObject) {
        if (isSetUp()) eventTracker.sendEventWithJson(eventName, eventProperties)
    }

    fun sendEventWithProperties(eventId: String, eventProperties: JSONObject) {
        if (isSetUp()) eventTracker.sendEventWithProperties(eventId, eventProperties)
    }

    fun sendEventWithBundle(eventId: String, bundle: Bundle?) {
        if (isSetUp()) eventTracker.sendEventWithBundle(eventId, bundle)
    }

    fun sendNamedEventWithBundle(eventName: String, bundle: Bundle?) {
        if (isSetUp()) eventTracker.sendNamedEventWithBundle(eventName, bundle)
    }

    /**
     * Tracks named event
     * @param eventName The name of event
     */
    fun trackNamedEvent(eventName: String) {
        if (isSetUp()) eventTracker.trackNamed(eventName)
    }

    fun flushEvents() {
        if (isSetUp()) eventTracker.flush()
    }

    fun flushEventWithJson(eventId: String, reason: String, eventProperties: JSONObject) {
        if (isSetUp()) eventTracker.flushWithJson(eventId, reason, eventProperties)
    }

    fun flushEventWithReason(eventId: String, reason: String) {
        if (isSetUp()) eventTracker.flushWithReason(eventId, reason)
    }

    fun flushEventWithBundle(eventId: String, reason: String, bundle: Bundle?) {
        if (isSetUp()) eventTracker.flushWithBundle(eventId, reason, bundle)
    }

    fun setTrackerProperties(eventProperties: JSONObject, overwrite: Boolean) {
        if (isSetUp()) eventTracker.setSessionProperties(eventProperties, overwrite)
    }

    fun setTrackerProperties(bundle: Bundle, overwrite: Boolean) {
        if (isSetUp()) eventTracker.setSessionProperties(BundleConverter.toJson(bundle), overwrite)
    }

    /**
     * Disables session rendering
     */
    @Deprecated("Replaced with RenderingMode.NO_RENDERING")
    fun disableRendering() {
        // This is not gated by isSetUp. The current rendering code is saved so restoreRendering
        // can reapply it.
        savedRenderingMode = SessionProvider.defaultRenderingMode
        applyRenderingMode("no_rendering")
    }

    fun resumeRecording() {
        if (isSetUp()) {
            viewRecorder.resume()
        }
    }

    /**
     * Restores session rendering mode set before calling [disableRendering]
     */
    @Deprecated("Replaced with RenderingMode.NO_RENDERING")
    fun restoreRendering() {
        // With nothing saved this is a no-op. After one restore, hasSavedRenderingMode returns
        // false.
        savedRenderingMode?.let(::applyRenderingMode)
        savedRenderingMode = null
    }

    @Deprecated("Replaced with RenderingMode.NO_RENDERING")
    fun hasSavedRenderingMode(): Boolean = savedRenderingMode != null

    fun stopRecording() {
        // Recording is stopped only when a default session exists; otherwise this call does
        // nothing.
        if (isSetUp()) if (sessionManager.hasDefaultSession()) {
            viewRecorder.stop()
        }
    }

    fun setLogListener(logListener: LogListener) {
        Logger.config.logListener = logListener
    }

    fun clearLogListener() {
        Logger.config.logListener = null
    }

    fun setDebugAspects(debugAspects: List<LogAspect>) {
        Logger.config.debugAspects = debugAspects
    }

    fun trackEventWithPropertiesById(eventId: String, eventProperties: String) {
        if (isSetUp()) {
            // A malformed JSON string makes the constructor throw, and the event is dropped
            // without any log.
            try {
                eventTracker.sendEventWithProperties(eventId, JSONObject(eventProperties))
            } catch (ignored: Exception) {
            }
        }
    }

    fun trackEventWithKeyValueById(eventId: String, key: String, value: String) {
        if (isSetUp()) {
            eventTracker.sendEventWithProperties(eventId, JSONObject().put(key, value))
        }
    }

    fun trackEventWithProperties(eventName: String, eventProperties: String) {
        if (isSetUp()) {
            try {
                eventTracker.sendEventWithJson(eventName, JSONObject(eventProperties))
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Returns null when setup is missing or the JSON string cannot be parsed.
     */
    fun trackEventForResult(eventName: String, eventProperties: String): String? {
        if (isSetUp()) {
            try {
                return eventTracker.trackWithJson(eventName, JSONObject(eventProperties))
            } catch (ignored: Exception) {
            }
        }
        return null
    }

    fun setTrackerProperties(properties: String, overwrite: Boolean) {
        if (isSetUp()) {
            try {
                eventTracker.setSessionProperties(JSONObject(properties), overwrite)
            } catch (ignored: Exception) {
            }
        }
    }

    fun trackEventWithKeyValue(eventName: String, key: String, value: String) {
        // This method has no gate of its own; sendEventWithJson applies the isSetUp check.
        val props = JSONObject()
        props.put(key, value)
        sendEventWithJson(eventName, props)
    }

    fun flushEventWithProperties(eventId: String, reason: String, eventProperties: String) {
        if (isSetUp()) {
            try {
                eventTracker.flushWithJson(eventId, reason, JSONObject(eventProperties))
            } catch (ignored: Exception) {
            }
        }
    }

    fun flushEventWithKeyValue(eventId: String, reason: String, key: String, value: String) {
        if (isSetUp()) {
            eventTracker.flushWithJson(eventId, reason, JSONObject().put(key, value))
        }
    }

    /**
     * Adds a single property to the tracked events
     * @param key Name of property
     * @param value Value of property
     */
    fun setSessionProperty(key: String, value: String, overwrite: Boolean) {
        if (isSetUp()) eventTracker.setSessionProperties(JSONObject().put(key, value), overwrite)
    }

    /**
     * Sets up the SDK with the given API key and fps and starts recording
     */
    open fun setupAndStart(smartlookAPIKey: String, fps: Int) {
        val setupOptions = Smartlook.SetupOptionsBuilder(smartlookAPIKey)
                .setFps(fps)
                .build()
        setupWithOptions(setupOptions)
        // When setupWithOptions returns early, this resume call is gated out and only logs.
        resumeRecording()
    }

    /**
     * Sets up the SDK with the given API key and fps without starting recording
     */
    open fun setup(smartlookAPIKey: String, fps: Int) {
        val setupOptions = Smartlook.SetupOptionsBuilder(smartlookAPIKey)
                .setFps(fps)
                .build()
        setupWithOptions(setupOptions)
    }

    fun setAutoRecording(enabled: Boolean) {
        if (isSetUp()) SessionProvider.recordingEnabled = enabled
    }

    /**
     * Starts new SDK session
     * @param isNewUser  Start new user as well
     */
    fun startNewSession(isNewUser: Boolean) {
        if (!isSetUp()) return

        // Returns quietly when the features flag is off or settings are not ready. The isSetUp
        // check above logs an error instead.
        if (!AppComponents.features().isEnabled() || !settings.isReady()) return

        // Recording stops before the session reset and resumes after it, so frames of the old
        // session are not written into the new one.
        stopRecording()

        SessionProvider.resetSession()
        if (isNewUser) userSession.generateSessionKey()

        resumeRecording()
    }

    /**
     * Sets UserIdentifier of user
     * @param identifier
     */
    fun setUserIdentifier(identifier: String) {
        // The user property setters are not gated by isSetUp and work before setup.
        userProperties.setUserIdentifier(identifier)
    }

    /**
     * Sets custom property of user
     * @param key
     * @param value
     * @param useInEvents
     */
    fun setUserProperty(key: String, value: String, useInEvents: Boolean) {
        userProperties.setUserProperty(key, value, useInEvents)
    }

    /**
     *  Sets custom properties of user
     * @param userProperties User properties
     */
    fun setUserProperties(userProperties: UserProperties) {
        this.userProperties.setUserProperties(userProperties)
    }

    /**
     *  Sets custom properties of user
     * @param sessionProperties String of user properties
     */
    fun setSessionProperties(sessionProperties: String, notifyBackend: Boolean) {
        userProperties.setUserProperties(sessionProperties, notifyBackend)
    }

    /**
     *  Sets custom properties of user
     * @param sessionProperties JSON Object of user properties
     */
    fun setSessionProperties(sessionProperties: JSONObject, notifyBackend: Boolean) {
        userProperties.setUserProperties(sessionProperties, notifyBackend)
    }

    /**
     *  Sets custom properties of user
     * @param sessionProperties Bundle of user properties
     */
    fun setSessionProperties(sessionProperties: Bundle, notifyBackend: Boolean) {
        userProperties.setUserProperties(sessionProperties, notifyBackend)
    }

    /**
     *  Initializes the integration manager
     */
    fun initializeIntegrations() {
        integrationManager.initialize()
    }

    /**
     * Sets integration listener
     */
    fun setIntegrationListener(integrationListener: IntegrationListener) {
        sessionManager.integrationListener = integrationListener
    }

    fun clearIntegrationListener() {
        sessionManager.integrationListener = null
    }

    /**
     * Adds collection of Integrations
     * @param integration
     */
    fun addIntegrations(integration: List<Integration>) = integrationManager.add(integration)

    fun removeIntegrations(integrations: List<Integration>) = integrationManager.remove(integrations)

    /**
     * Adds integration
     * @param integration
     */
    fun addIntegration(integration: Integration) = addIntegrations(listOf(integration))

    fun removeIntegration(integration: Integration) = removeIntegrations(listOf(integration))

    fun getIntegrations(): List<Integration> = integrationManager.integrations

    /**
     * Sets the outline color used by the frame masker
     * @param color color value
     */
    fun setOutlineColor(color: Int) { FrameMasker.outlineColor = color }

    /**
     * Tracks a view given by its name, type and state codes
     * @param name name of view
     * @param viewType type code of view, empty when null
     * @param viewState state code of view
     */
    @Deprecated("Only for Smartlook bridges")
    fun trackDeprecatedView(name: String, viewType: String?, viewState: String) {
        // A null view type is passed to ViewType.fromCode as an empty string.
        trackView(name, ViewType.fromCode(viewType ?: ""), ViewState.fromCode(viewState))
    }

    /**
     * Applies rendering mode and option given by their codes
     */
    @Deprecated("Only for Smartlook bridges")
    fun applyRenderingModeOption(renderingMode: String, renderingModeOption: String?) {
        applyRenderingMethod(RenderingMode.fromCode(renderingMode), renderingModeOption?.let { RenderingModeOption.fromCode(it) })
    }

    /**
     * Sets a single event tracking mode
     */
    fun setEventTrackingMode(eventTrackingMode: EventTrackingMode) {
        setEventTrackingModes(listOf(eventTrackingMode))
    }

    /**
     * Sets the event tracking mode whose name matches the given string, ignoring case
     */
    fun setEventTrackingMode(eventTrackingModeStr: String) {
        val allEventTrackingModes = EventTrackingMode.values()
        var eventTrackingMode: EventTrackingMode? = null

        for (item in allEventTrackingModes) {
            // Uppercasing with Locale.ROOT keeps the comparison independent of the device locale,
            // for example the Turkish dotless i.
            if (item.name == eventTrackingModeStr.toUpperCase(Locale.ROOT)) {
                eventTrackingMode = item
                break
            }
        }
        // An unknown name is ignored, and the current modes stay in place.
        if (eventTrackingMode != null) {
            setEventTrackingModes(listOf(eventTrackingMode))
        }
    }

    /**
     * Sets the event tracking modes as one combined flag
     */
    fun setEventTrackingModes(eventTrackingMode: List<EventTrackingMode>) {

        // extracts specific to generic restriction flag
        val genericEventTrackingModes = eventTrackingMode.map {
            // Maps each mode to the restriction bits it clears from FULL_TRACKING. With a full
            // flag of 0b111 and modes 0b110 and 0b101, the restrictions are 0b001 and 0b010.
            return@map (EventTrackingMode.FULL_TRACKING.code xor it.code).toByte()
        }

        // combines all flags in one
        val resultFlag = genericEventTrackingModes.fold(0, { acc, value ->
            acc or value.toInt()
        })

        // restore specific tracking flag from generic restriction flag
        val eventTrackingModeFlag = resultFlag xor EventTrackingMode.FULL_TRACKING.code

        // Only the low 8 bits of the flag are stored.
        SessionProvider.trackingModes = eventTrackingModeFlag.toByte()
        sessionManager.trackEventTrackingModeEvent(
                EventTrackingModeEvent(EventTrackingMode.fromValue(eventTrackingModeFlag.toByte()))
        )
    }

    fun setTrackingModesFromJson(eventTrackingModes: String) {
        try {
            val jsonArray = JSONArray(eventTrackingModes)
            val trackingModesArr = jsonArray.toStringList()

            val trackingModes = arrayListOf<EventTrackingMode>()

            for (item in trackingModesArr) {
                // valueOf is case-sensitive and throws IllegalArgumentException for an unknown
                // name. Only JSONException is caught, so that exception reaches the caller and no
                // modes are set.
                trackingModes.add(
                        EventTrackingMode.valueOf(item)
                )
            }
            setEventTrackingModes(trackingModes)
        } catch (ignored: JSONException) {
        }
    }

    /**
     * Enables debug logs.
     */
    fun enableDebugLogs() {
        LogUtil.setLogLevel(Log.DEBUG)
    }

    /**
     * Masks the given view
     */
    fun maskView(view: View) {
        sessionManager.addTrackedView(view)
    }

    /**
     * Masks the given views
     */
    fun maskViews(views: List<View>) {
        views.forEach { maskView(it) }
    }

    /**
     * Removes view from masked views
     */
    fun unmaskView(view: View) {
        sessionManager.removeTrackedView(view)
    }

    /**
     * Removes views from masked views
     */
    fun unmaskViews(views: List<View>) {
        views.forEach { unmaskView(it) }
    }

    /**
     * Masks views of the given class
     */
    fun maskClass(clazz: Class<*>) {
        sessionManager.addIgnoredClass(clazz)
    }

    /**
     * Masks views of the given classes
     */
    fun maskClasses(classes: List<Class<*>>) {
        classes.forEach { maskClass(it) }
    }

    /**
     * Removes class from masked classes
     */
    fun unmaskClass(clazz: Class<*>) {
        sessionManager.removeIgnoredClass(clazz)
    }

    /**
     * Removes classes from masked classes
     */
    fun unmaskClasses(classes: List<Class<*>>) {
        classes.forEach { unmaskClass(it) }
    }

    /**
     * Returns session url, optionally with the elapsed time in param 'time'
     *
     * @param addTimeParam true if you want to append the time as query param
     */
    fun getSessionUrlWithTime(addTimeParam: Boolean): String? {
        val sessionUrl: String? = SessionProvider.sessionUrl

        // The elapsed time is the session duration in milliseconds, since the video of its record
        // started; -1 before its first frame.
        val timestamp = sessionManager.getSessionDuration()
        // The time parameter is appended only to a non-empty URL with a positive timestamp;
        // otherwise the stored URL, possibly null, is returned.
        return if (sessionUrl != null && sessionUrl.isNotEmpty() && timestamp > 0 && addTimeParam) {
            "$sessionUrl?time=$timestamp"
        } else {
            sessionUrl
        }
    }

    /**
     * Returns the current session Id
     */
    fun getSessionId(): String? {
        return SessionProvider.currentSessionId
    }

    /**
     * Returns the active event tracking modes
     */
    fun getEventTrackingModes(): List<EventTrackingMode> {
        return EventTrackingMode.fromValue(SessionProvider.trackingModes)
    }

    /**
     * Returns url of particular event
     * @param eventName
     */
    fun getEventUrl(eventName: String): String? {
        return if (isSetUp()) eventTracker.eventUrl(eventName) else null
    }

    /**
     * Tracks a pressed key
     * @param key character from keyboard
     */
    fun trackKey(key: String) {
        if (isSetUp()) eventTracker.trackKey(key)
    }

    /**
     * Tracks an event with a single property
     * @param eventName
     * @param key
     * @param value
     */
    fun trackEventWithKeyValueForResult(eventName: String, key: String, value: String): String? {
        return if (isSetUp()) {
            val properties = JSONObject().apply {
                put(key, value)
            }

            eventTracker.trackWithJson(eventName, properties)
        } else {
            null
        }
    }

    /**
     * Maps ignored rootView
     * @param view
     */
    fun ignoreView(view: View) {
        sessionManager.addExcludedView(view)
    }

    /**
     * Maps ignored rootViews
     * @param views
     */
    fun ignoreViews(views: List<View>) {
        views.forEach { ignoreView(it) }
    }

    /**
     * unmaps ignored rootView
     * @param view
     */
    fun unignoreView(view: View) {
        sessionManager.removeExcludedView(view)
    }

    /**
     * unmaps ignored rootViews
     * @param views
     */
    fun unignoreViews(views: List<View>) {
        views.forEach { unignoreView(it) }
    }

    fun setVisitorData(visitorId: String?, visitorUrl: String?, recordingUrl: String?) {
        SessionProvider.visitorId = visitorId
        SessionProvider.visitorUrl = visitorUrl
        SessionProvider.recordingUrl = recordingUrl
    }

    open fun setupWithOptionsAndStart(setupOptions: Smartlook.SetupOptions) {
        setupWithOptions(setupOptions)
        resumeRecording()
    }

    /**
     * Configures Smartlook SDK with API key and starts recording
     */
    open fun setupWithKey(smartlookAPIKey: String) {
        setupWithOptions(Smartlook.SetupOptions(smartlookAPIKey))

        resumeRecording()
    }

    /**
     * Configures Smartlook SDK with API key (Does Not Recording after setup)
     */
    open fun setupWithKeyOnly(smartlookAPIKey: String) {
        setupWithOptions(Smartlook.SetupOptions(smartlookAPIKey))
    }

    /**
     * Builds setup options from a JSON string with the keys
     * ApiKey, Fps, StartNewSession, StartNewSessionAndUser and UseAdaptiveFramerate
     */
    fun createSetupOptionsBuilder(options: String): Smartlook.SetupOptionsBuilder {
        // getString, getInt and getBoolean throw JSONException when a key is missing or has the
        // wrong type. Only UseAdaptiveFramerate is optional and defaults to true.
        val json = JSONObject(options)
        val apiKey = json.getString("ApiKey")
        val fps = json.getInt("Fps")
        val startNewSession = json.getBoolean("StartNewSession")
        val startNewSessionAndUser = json.getBoolean("StartNewSessionAndUser")
        val useAdaptiveFramerate = json.optBoolean("UseAdaptiveFramerate", true)

        // getString never returns null, so this throws IllegalArgumentException only for an empty
        // key.
        require(!(apiKey == null || apiKey == ""))

        val optionsBuilder = Smartlook.SetupOptionsBuilder(apiKey)
                .useAdaptiveFramerate(useAdaptiveFramerate)
                .setFps(fps)
        // When both flags are true, StartNewSession takes precedence and no new user key is
        // requested.
        if (startNewSession) {
            optionsBuilder.startNewSession()
        } else if (startNewSessionAndUser) {
            optionsBuilder.startNewSessionAndUser()
        }
        return optionsBuilder
    }

    /**
     * Whether this build runs on a cross-platform engine; the engine of this build is "react"
     */
    private fun isCrossPlatformEngine(): Boolean {
        // With the engine fixed to "react", every comparison is false, so this always returns
        // false.
        return if ("react" == "unreal" || "react" == "unity" || "react" == "unityLite" || "react" == "cocos" || "react" == "flutter") {
            true
        } else {
            false
        }
    }

    /**
     * Calls in order to configure SDK with [Smartlook.SetupOptions]
     */
    open fun setupWithOptions(setupOptions: Smartlook.SetupOptions) {

        // Setup runs only once per process, because initialized lives in the companion. Later
        // calls return here and their options are not applied.
        if (initialized) return

        // An empty key returns before any state changes, so initialized stays false and every
        // isSetUp-gated call remains a no-op that logs an error.
        if (!isValidApiKey(setupOptions.smartlookAPIKey)) return

        when {
            // The session is reset before the tracking modes, rendering mode and recorder are
            // applied, so those apply to the new session. StartNewSessionAndUser also regenerates
            // the user key.
            setupOptions.startNewSession || setupOptions.startNewSessionAndUser -> {
                SessionProvider.resetSession()
                if (setupOptions.startNewSessionAndUser) userSession.generateSessionKey()
            }
        }

        when {
            // An empty mode list means full tracking.
            setupOptions.eventTrackingModes.isNotEmpty() -> setEventTrackingModes(setupOptions.eventTrackingModes)
            else -> setEventTrackingMode(EventTrackingMode.FULL_TRACKING)
        }

        // init file names
        FileStore.initialize()
        SessionProvider.setAppVersion(AppInfo.instance.appVersion())
        SessionProvider.setAdaptiveFramerate(setupOptions.adaptiveFramerateEnabled)

        // set experimental and cross platform flag
        applyExperimentalFlags(setupOptions.experimental, isCrossPlatformEngine())

        // set fps
        EventTracker.setFps(setupOptions.fps)

        // set rendering mode
        setupOptions.renderingMode?.also {
            // also returns the non-null mode, so the elvis branch runs only when no rendering mode
            // was given. In that case NATIVE is applied with no option.
            applyRenderingMethod(it, setupOptions.renderingModeOption)
        } ?: applyRenderingMethod(RenderingMode.NATIVE, null)

        if (setupOptions.crashTrackingMode == CrashTrackingMode.DISABLE ||
                (setupOptions.crashTrackingMode != CrashTrackingMode.FORCE && CrashReporter.OtherReporter.isPresent())) {
            Logger.info(LogAspect.PUBLIC, "CrashTracking", "Smartlook crash tracking disabled.")
        } else {
            crashReporter.start()
            crashTracking.start()
        }

        performanceMonitor.start()

        // set environment and api key
        applyApiKeyEnvironment(setupOptions.smartlookAPIKey)

        // upload what earlier runs left on disk, before this run's session writes any
        AppComponents.cacheHandler().loadCachedSessions()

        // The recorder starts on the first of these that is available: the activity from the
        // options, then the tracked current activity, then no activity.
        setupOptions.activity?.let(viewRecorder::start)
                ?: ActivityTracker.currentActivity()?.let(viewRecorder::start)
                ?: viewRecorder.startWithoutActivity()

        // update internal state
        initialized = true
    }

    /**
     * Logs an error on every call made before a successful setup, so each gated API call reports
     * the missing setup.
     */
    fun isSetUp(): Boolean {
        if (!initialized)
            Logger.error(LogAspect.PUBLIC, "Smartlook", "Smartlook setup not called or failed! Did you call setup() with correct Smartlook api key?")
        return initialized
    }

    private fun isValidApiKey(apiKey: String): Boolean {
        return if (TextUtils.isEmpty(apiKey)) {
            Logger.error(LogAspect.PUBLIC, "Smartlook", "Smartlook api key cannot be empty!")
            false
        } else {
            true
        }
    }

    private fun applyApiKeyEnvironment(apiKey: String) {
        when {
            apiKey.startsWith("alfa_") -> {
                AppComponents.config = EnvironmentConfig(0)
                SessionProvider.apiKey = apiKey.replace("alfa_", "")
            }
            apiKey.startsWith("beta_") -> {
                AppComponents.config = EnvironmentConfig(1)
                SessionProvider.apiKey = apiKey.replace("beta_", "")
            }
            else -> SessionProvider.apiKey = apiKey
        }
    }

    private fun applyExperimentalFlags(isExperimental: Boolean, isCrossPlatform: Boolean) {
        SessionProvider.setExperimental(isExperimental)
        SessionProvider.setCrossPlatform(isCrossPlatform || isExperimental)
    }

    private fun applyRenderingMode(code: String?) {
        SessionProvider.setRenderingMode(code)
        // The event reports SessionProvider.defaultRenderingMode as read after the update, not the
        // raw code passed in.
        sessionManager.trackRenderingModeEvent(RenderingModeEvent(SessionProvider.defaultRenderingMode))
    }

    fun applyRenderingMethod(
            renderingMode: RenderingMode?,
            renderingModeOption: RenderingModeOption?
    ) {

        // the engine of this build is "react"
        if (renderingMode == RenderingMode.WIREFRAME &&
                ("react" != "nativeapp" && "react" != "nativeappTest" && "react" != "react" && "react" != "reactLite")) {
            Logger.error(LogAspect.PUBLIC, "Smartlook", "setRenderingMethod(): Wireframe rendering mode only allowed on Native and React!")
            return
        }

        val sdkOptions = SessionProvider.sdkOptions

        // Without sdkOptions no permission check runs. With them, only WIREFRAME requires
        // canSwitchRenderingModeFlag; NATIVE and NO_RENDERING always pass.
        if (sdkOptions != null) {
            if (!sdkOptions.canSwitchRenderingMode && renderingMode == RenderingMode.WIREFRAME) {
                Logger.error(LogAspect.PUBLIC, "Smartlook", "setRenderingMethod(): Only POWER users can change rendering mode!")
                return
            }
        }

        val renderingModeCode = when (renderingMode) {
            RenderingMode.WIREFRAME -> {
                // A null option with WIREFRAME falls back to plain "wireframe".
                when (renderingModeOption) {
                    null, RenderingModeOption.WIREFRAME -> "wireframe"
                    RenderingModeOption.BLUEPRINT -> "blueprint"
                    RenderingModeOption.ICON_BLUEPRINT -> "icon_blueprint"
                }
            }
            RenderingMode.NATIVE,
            RenderingMode.NO_RENDERING -> {
                // NATIVE and NO_RENDERING accept no option. When one is given, the error is logged
                // and the code becomes null.
                if (renderingModeOption != null) {
                    Logger.error(LogAspect.PUBLIC, "Smartlook", "setRenderingMethod(): Invalid combination of renderingMode and renderingModeOption!")
                    null
                } else {
                    renderingMode.code
                }
            }
            else -> {
                Logger.error(LogAspect.PUBLIC, "Smartlook", "setRenderingMethod(): You have entered invalid rendering method!")
                null
            }
        }
        // After an invalid combination or an invalid mode, this still runs with a null code. The
        // early returns above are the only cases that change nothing.
        applyRenderingMode(renderingModeCode)
    }

    fun createMiddleware(options: List<SegmentMiddlewareOption>?): Middleware = middlewareFactory.create(options)

    companion object {
        // This is shared by every instance and subclass, and it is never reset to false.
        var initialized = false
    }

}
