/*
 * `SdkState` answers whether setup ran and exposes the live session through `SessionProvider`.
 * Fields declared with initial values live only in memory and start over in each process.
 * Properties and methods that call `prefs` read or write `SDKPrefs` on every use. The init
 * response is the exception: it sits in memory but is loaded from prefs when `SessionProvider` is
 * first used. `saveInitResponse` writes it in both places, and `resetSession` clears both before
 * closing any open session.
 */
package app.config

import android.content.Context
import app.analytics.facade.AnalyticsFacade
import app.api.model.CheckResponse
import app.api.model.InitResponse
import app.config.services.AppComponents
import app.config.options.OptionsManager
import app.rendering.stats.FrameStats
import app.screenshot.metrics.FrameMetricsCollector
import app.storage.file.ContextExtractorUtil
import app.sdk.recorder.lib.util.store.SessionStore
import com.smartlook.sdk.smartlook.analytic.api.EventTrackingMode
import org.json.JSONObject

/**
 * The SDK's state: whether it is set up, and the values of the running session.
 */
object SdkState {

    /**
     * Reads the facade's flag, which is separate from `SessionProvider.isInitialized`.
     */
    fun isStarted() = AnalyticsFacade.initialized

    /** The options that the server's check response gave, or null before it came. */
    fun recordingConfiguration(): CheckResponse.SdkOptions? = SessionProvider.sdkOptions

    /** The app's frame metrics gathered since the last record was written. */
    val frameMetrics: FrameStats? get() = FrameMetricsCollector.buildMetrics()

    /**
     * The session's values. Those that outlive the app's process are kept in [SDKPrefs].
     */
    object SessionProvider {
        // A getter, so each access goes through the lazy `SDKPrefs.prefs`, which needs the app
        // context the first time.
        private val prefs get() = SDKPrefs.prefs

        // Stays empty until set, and `isReady` is false while it is empty.
        var apiKey: String = ""
        var appVersion: String? = null
            private set
        var adaptiveFramerateEnabled = true
            private set
        var experimental = false
            private set
        var crossPlatform = false
            private set
        // Starts as native. `TrackingManager` swaps in the server's mode for a session and later
        // restores the app's.
        var defaultRenderingMode: String? = RENDERING_NATIVE
            private set
        // Tracking modes as one byte, starting from `FULL_TRACKING`'s code.
        // `TrackingManager.isEnabled` tests a mode against it.
        var trackingModes: Byte = EventTrackingMode.FULL_TRACKING.code.toByte()
        var recordingEnabled = false
        var isFallback = false
        var isInitialized = false
        var sessionProps: JSONObject? = null
        var visitorUrl: String? = null
        var recordingUrl: String? = null
        val referer: String? = null
        val refererSource: String? = null

        // Memory only, so each process needs a new check response before `sdkOptions` and
        // `consent` are non-null.
        private var checkResponse: CheckResponse? = null
        // Loaded once when this object initializes, so an init response saved by an earlier
        // process is current again after a restart.
        private var initResponse: InitResponse? =
            prefs.getString(INIT_RESPONSE)?.let { InitResponse.fromJson(JSONObject(it)) }

        val context: Context get() = ContextExtractorUtil.appContext()
        // Both conditions are needed: a key set by the app and options that `OptionsManager`
        // received.
        val isReady get() = apiKey.isNotEmpty() && OptionsManager.isReady()
        val sdkOptions get() = checkResponse?.options
        val consent get() = checkResponse?.consent
        // Comes from the init response, whereas `getSessionId` reads the stored "session_id" key;
        // the two can differ.
        val currentSessionId get() = initResponse?.sid
        val sessionUrl get() = initResponse?.playUrl

        // No cache: each read queries `SharedPreferences`, and a write is applied there at once
        // but saved to disk asynchronously.
        var visitorId: String?
            get() = prefs.getString(VISITOR_ID)
            set(value) = prefs.putString(VISITOR_ID, value)

        fun setAppVersion(version: String?) { appVersion = version }
        fun setAdaptiveFramerate(enabled: Boolean) { adaptiveFramerateEnabled = enabled }
        fun setExperimental(enabled: Boolean) { experimental = enabled }
        fun setCrossPlatform(enabled: Boolean) { crossPlatform = enabled }
        fun setRenderingMode(code: String?) { defaultRenderingMode = code }

        fun getCheckResponse() = checkResponse
        fun setCheckResponse(response: CheckResponse) { checkResponse = response }
        fun getInitResponse() = initResponse
        fun setInitResponse(response: InitResponse?) { initResponse = response }
        fun saveInitResponse(response: InitResponse) {
            setInitResponse(response)
            prefs.putString(INIT_RESPONSE, response.toJson().toString())
        }

        // Reads the key without a suffix, which `SDKPrefs.putSessionId` writes only when its
        // `sessionKey` is null.
        fun getSessionId(): String? = prefs.getString(SESSION_ID)
        fun sessionKey(): String? = prefs.getString(SESSION_KEY)
        fun setSessionKey(key: String) = prefs.putString(SESSION_KEY, key)
        // Parses a new `SessionStore` on each call, so changes to it stay unsaved until
        // `setStore`.
        fun store(): SessionStore? = prefs.getString(SESSION_STORE)?.let { SessionStore(JSONObject(it)) }
        fun setStore(store: SessionStore) = prefs.putString(SESSION_STORE, store.toJson().toString())

        fun getUserIdentifier(): String? = prefs.getString(USER_IDENTIFIER)
        fun setUserIdentifier(identifier: String) = prefs.putString(USER_IDENTIFIER, identifier)
        // Returns an empty object when nothing is stored; edits must go back through the setter to
        // be kept.
        fun getMutableUserProperties() = prefs.getString(MUTABLE_PROPERTIES)?.let { JSONObject(it) } ?: JSONObject()
        fun setMutableUserProperties(properties: JSONObject) = prefs.putString(MUTABLE_PROPERTIES, properties.toString())
        fun getImmutableUserProperties() = prefs.getString(IMMUTABLE_PROPERTIES)?.let { JSONObject(it) } ?: JSONObject()
        fun setImmutableUserProperties(properties: JSONObject) = prefs.putString(IMMUTABLE_PROPERTIES, properties.toString())
        // Until the app sets user data there is nothing to send
        fun isUserDataSynced() = prefs.getBoolean(USER_DATA_SYNCED, true)
        // False marks user data that is still waiting to be sent.
        fun setUserDataSynced(synced: Boolean) = prefs.putBoolean(USER_DATA_SYNCED, synced)

        /**
         * Forgets the running session and closes it: the session that starts next is a new one.
         */
        fun resetSession() {
            initResponse = null
            prefs.putString(INIT_RESPONSE, null)
            prefs.putString(SESSION_ID, null)
            // Closing happens only when the manager has a session; otherwise the reset just clears
            // the stored values.
            AppComponents.sessionManager().takeIf { it.hasSession() }?.closeSession(REASON_NEW_SESSION)
        }

        const val RENDERING_NATIVE = "native"
        private const val REASON_NEW_SESSION = "new_session"
        private const val VISITOR_ID = "visitor_id"
        // Public because `SDKPrefs.putSessionId` builds its key from it.
        const val SESSION_ID = "session_id"
        private const val SESSION_KEY = "session_key"
        private const val SESSION_STORE = "session_store"
        private const val INIT_RESPONSE = "init_response"
        private const val USER_IDENTIFIER = "user_identifier"
        private const val MUTABLE_PROPERTIES = "mutable_user_properties"
        private const val IMMUTABLE_PROPERTIES = "immutable_user_properties"
        private const val USER_DATA_SYNCED = "user_data_synced"
    }
}
