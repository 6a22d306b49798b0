/*
 * `AppComponents` is a single access point for the SDK's services. Each private field is a Kotlin
 * `lazy`, created on the first call to its accessor, and the same instance is returned afterwards.
 * Some accessors return Kotlin objects directly rather than a lazy instance. `dataStore` passes on
 * `SDKPrefs.prefs`. `config` is a plain var that setup replaces; `HttpRecorderApi` reads its
 * server URL on every call.
 */
package app.config.services

import app.api.HttpRecorderApi
import app.api.RecorderApi
import app.common.TrackingManager
import app.config.SDKPrefs
import app.config.options.OptionsManager
import app.core.json.JsonClassParser
import app.device.DeviceConfig
import app.integration.IntegrationManager
import app.integration.MiddlewareFactory
import app.logging.ViewRootLogger
import app.recorder.api.RecorderApiHandler
import app.recorder.api.UploadQueue
import app.render.tree.MetricsRecorder
import app.screenshot.ScreenRecorder
import app.screenshot.metrics.PerformanceMonitor
import app.screenshot.providers.EventTracker
import app.screenshot.providers.FailedUploadService
import app.screenshot.render.ScreenshotConfig
import app.sdk.lib.core.analytics.monitoring.system.crash.CrashReporter
import app.sdk.lib.core.analytics.monitoring.system.crash.CrashTracker
import app.sdk.lib.core.config.EnvironmentConfig
import app.tracking.time.ScreenSize
import app.util.FeatureFlags
import session.CacheHandler
import session.IdentificationManager
import session.SessionHandler
import session.SessionKeyStore

/**
 * The SDK's components, each created once on first use.
 */
object AppComponents {

    /** The recording server's environment; setup picks it from the API key. */
    var config: EnvironmentConfig = EnvironmentConfig()

    /**
     * `lazy` is synchronized by default, so two threads making the first call still share one
     * instance.
     */
    private val sessionHandler by lazy { SessionHandler() }
    private val identificationManager by lazy { IdentificationManager() }
    private val sessionKeyStore by lazy { SessionKeyStore() }
    private val recorderApiHandler by lazy { RecorderApiHandler() }
    /**
     * Declared as `RecorderApi`, so `provideRecorderApi` callers see only the interface and not
     * `HttpRecorderApi`.
     */
    private val recorderApi: RecorderApi by lazy { HttpRecorderApi() }
    private val cacheHandler by lazy { CacheHandler() }
    private val uploadQueue by lazy { UploadQueue() }
    private val failedUploadService by lazy { FailedUploadService() }
    private val screenRecorder by lazy { ScreenRecorder() }
    private val crashReporter by lazy { CrashReporter() }
    private val crashTracker by lazy { CrashTracker() }
    private val performanceMonitor by lazy { PerformanceMonitor() }
    private val integrationManager by lazy { IntegrationManager() }
    private val middlewareFactory by lazy { MiddlewareFactory() }
    private val deviceConfig by lazy { DeviceConfig() }
    private val screenSize by lazy { ScreenSize() }
    private val viewRootLogger by lazy { ViewRootLogger() }
    private val metricsRecorder by lazy { MetricsRecorder() }
    private val screenshotConfig by lazy { ScreenshotConfig() }

    /**
     * Getters that return the singleton objects themselves, with nothing to create.
     */
    val trackingSettings get() = TrackingManager
    val eventDispatcher get() = EventTracker
    /**
     * Goes through the lazy in `SDKPrefs`, so the first read needs the app context.
     */
    val dataStore get() = SDKPrefs.prefs

    /**
     * `sessionManager` and `sessionHandler` return the same handler, so state set through one is
     * seen through the other. `SdkState.resetSession` uses `sessionManager`.
     */
    fun sessionManager() = sessionHandler
    fun sessionHandler() = sessionHandler
    /**
     * Both names give the one `IdentificationManager`.
     */
    fun userProperties() = identificationManager
    fun getIdentificationHandler() = identificationManager
    /**
     * These three accessors return the same `SessionKeyStore` instance.
     */
    internal fun userSession() = sessionKeyStore
    internal fun sessionKeyStore() = sessionKeyStore
    internal fun provideSessionKeyStore() = sessionKeyStore
    fun recorderApiHandler() = recorderApiHandler
    fun provideRecorderApi() = recorderApi
    fun cacheHandler() = cacheHandler
    fun uploadQueue() = uploadQueue
    fun failedUploadService() = failedUploadService
    fun viewRecorder() = screenRecorder
    fun crashReporter() = crashReporter
    fun crashTracking() = crashTracker
    fun performanceMonitor() = performanceMonitor
    fun eventTracker() = EventTracker
    fun integrationManager() = integrationManager
    fun middlewareFactory() = middlewareFactory
    fun settings() = OptionsManager
    fun features() = FeatureFlags
    fun deviceConfig() = deviceConfig
    fun screenSize() = screenSize
    fun logger() = viewRootLogger
    fun metricsRecorder() = metricsRecorder
    fun screenshotConfig() = screenshotConfig
    /**
     * Returns `AppComponents` itself.
     */
    fun sessionComponents() = this
    fun jsonClassParser() = JsonClassParser
}
