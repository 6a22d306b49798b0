/*
 * Keeps the user identifier and the mutable and immutable user property sets in SessionProvider,
 * and reports them to the server through the recorder API. Every setter stores its value only when
 * it differs from the stored one, marks the user data as not synced and then calls callIdentify.
 * callIdentify acts only when the SDK has started and the stored check response grants API
 * consent. It debounces calls on the main-thread handler, so a burst of changes sends one identify
 * request. The data is marked synced again only when the server answers OK.
 */
package session

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.api.ApiCallback
import app.api.model.GeneralResponse
import app.core.json.JsonSerializable
import app.config.services.AppComponents
import app.config.SdkState.SessionProvider
import app.config.SdkState
import sdk.lib.core.base.util.common.JsonUtils
import sdk.lib.core.base.util.json.UserPropertiesConverter
import app.sdk.lib.core.util.bundle.BundleConverter
import app.sdk.lib.core.util.log.Logger
import com.smartlook.sdk.smartlook.core.session.model.UserProperties
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import org.json.JSONObject

class IdentificationManager {
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    fun setUserIdentifier(identifier: String) {
        Logger.log(LogAspect.PRIVATE, "Identification", "setUserIdentifier() called with: identifier = [$identifier]")

        // A blank identifier returns early and leaves the stored identifier and sync flag
        // unchanged.
        if (identifier.isBlank()) {
            Logger.log(LogAspect.PUBLIC, "Identification", "User identifier cannot be empty/blank!")
            return
        }

        // Setting the same identifier again does nothing, which avoids a redundant request.
        if (identifier != SessionProvider.getUserIdentifier()) {
            SessionProvider.setUserIdentifier(identifier)
            SessionProvider.setUserDataSynced(false)

            callIdentify()
        }
    }

    fun setUserProperties(userProperties: Bundle, immutable: Boolean) {
        setUserProperties(BundleConverter.toJson(userProperties), immutable)
    }

    fun setUserProperties(userProperties: UserProperties) {
        // Each half goes through the JSONObject overload separately, so both sets may call
        // callIdentify; the debounce folds these into one request.
        userProperties.toJSONObjectPair().also {
            setUserProperties(it.mutableProperties, false)
            setUserProperties(it.immutableProperties, true)
        }
    }

    fun setUserProperty(key: String, value: String, immutable: Boolean) {
        setUserProperties(JSONObject().apply { put(key, value) }, immutable)
    }

    fun setUserProperties(userProperties: String, immutable: Boolean) {
        setUserProperties(UserPropertiesConverter.fromString(userProperties), immutable)
    }

    fun setUserProperties(userProperties: JSONObject?, immutable: Boolean) {
        Logger.log(LogAspect.PRIVATE, "Identification", "setUserProperties() called with: userProperties = [$userProperties], immutable = [$immutable]")

        // A null object, for example from a string the converter could not turn into JSON, returns
        // here without touching stored state.
        if (userProperties == null) {
            Logger.log(LogAspect.PUBLIC, "Identification", "User properties cannot be null/empty!")
            return
        }

        val processedUserProperties = UserPropertiesConverter.process(userProperties)

        if (immutable) {
            var currentImmutableProperties = SessionProvider.getImmutableUserProperties()

            // Equal properties skip the merge, the sync flag and the identify call.
            if (!JsonUtils.isEqual(userProperties, currentImmutableProperties)) {
                Logger.log(LogAspect.PRIVATE, "Identification", "Immutable user properties updated.")

                // The third argument is true here and false in the mutable branch; the converter
                // is given which property set it is merging.
                currentImmutableProperties = UserPropertiesConverter.merge(
                        currentImmutableProperties,
                        processedUserProperties,
                        true
                )
                SessionProvider.setImmutableUserProperties(currentImmutableProperties)
                SessionProvider.setUserDataSynced(false)

                callIdentify()
            }
        } else {
            var currentMutableProperties = SessionProvider.getMutableUserProperties()

            if (!JsonUtils.isEqual(userProperties, currentMutableProperties)) {
                Logger.log(LogAspect.PRIVATE, "Identification", "Mutable user properties updated.")

                currentMutableProperties = UserPropertiesConverter.merge(
                        currentMutableProperties,
                        processedUserProperties,
                        false
                )
                SessionProvider.setMutableUserProperties(currentMutableProperties)
                SessionProvider.setUserDataSynced(false)

                callIdentify()
            }
        }
    }

    fun callIdentify() {
        Logger.log(LogAspect.PRIVATE, "Identification", "callIdentify() called")

        // If the SDK is not started, there is no check response, or API consent is off, nothing is
        // queued and the data stays marked unsynced.
        if (SdkState.isStarted()) {
            SessionProvider.getCheckResponse()?.run {
                if (consent.api) {
                    // Debounce: only the last change within the delay triggers the identify call
                    mainHandler.removeCallbacksAndMessages(null)
                    // For example, changes at 0 ms and 300 ms cancel the first post, and identify
                    // runs once at 1050 ms.
                    mainHandler.postDelayed(IdentifyTask, 750L)
                }
            }
        }
    }

    /**
     * Sends the user identifier and both property sets of this visitor to the server; the user
     * data is synced once the server took them.
     */
    fun identify() {
        val request = object : JsonSerializable {
            // The fields are read from SessionProvider when toJson runs, not when the object is
            // created.
            override fun toJson(): JSONObject = JSONObject().apply {
                // visitorId is null when no check response is stored.
                put("vid", SessionProvider.getCheckResponse()?.visitorId)
                put("uid", SessionProvider.getUserIdentifier())
                put("mutableProperties", SessionProvider.getMutableUserProperties())
                put("immutableProperties", SessionProvider.getImmutableUserProperties())
            }
        }
        AppComponents.provideRecorderApi().identify(request, ApiCallback(object : ApiCallback.ResponseCallback<GeneralResponse> {
            override fun onSuccess(response: GeneralResponse) {
                // Only an OK response sets the flag; a non-OK response or a failure leaves the
                // data unsynced.
                if (response.isOk()) SessionProvider.setUserDataSynced(true)
            }

            override fun onFailure() {
                Logger.warning(LogAspect.REST, "Identification", "Identify call failed!")
            }
        }))
    }

    object IdentifyTask : Runnable {
        override fun run() {
            Logger.log(LogAspect.PRIVATE, "Identification", "Identify API method called.")
            // Calls identify on the instance from AppComponents rather than on the manager that
            // posted the task.
            AppComponents.getIdentificationHandler().identify()
        }
    }

    companion object
}
