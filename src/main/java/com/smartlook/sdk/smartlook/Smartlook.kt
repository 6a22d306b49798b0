/*
 * Setup options come two ways: SetupOptions, whose @JvmOverloads constructor lets Java callers
 * drop trailing arguments, and SetupOptionsBuilder, whose setters return the builder for chaining.
 */
package com.smartlook.sdk.smartlook

import android.app.Activity
import app.analytics.facade.AnalyticsFacade
import com.smartlook.sdk.smartlook.analytic.api.EventTrackingMode
import com.smartlook.sdk.smartlook.core.api.annotation.CrashTrackingMode
import com.smartlook.sdk.smartlook.core.api.annotation.RenderingMode
import com.smartlook.sdk.smartlook.core.api.annotation.RenderingModeOption

/**
 * The SDK's public entry point: the one facade an app calls, with its setup options.
 */
object Smartlook : AnalyticsFacade() {

    class SetupOptions @JvmOverloads constructor(
        val smartlookAPIKey: String,
        val fps: Int = DEFAULT_FPS,
        val adaptiveFramerateEnabled: Boolean = true,
        val startNewSession: Boolean = false,
        val startNewSessionAndUser: Boolean = false,
        val eventTrackingModes: List<EventTrackingMode> = emptyList(),
        val experimental: Boolean = false,
        val renderingMode: RenderingMode? = null,
        val renderingModeOption: RenderingModeOption? = null,
        val crashTrackingMode: CrashTrackingMode = CrashTrackingMode.NORMAL,
        val activity: Activity? = null
    )

    /**
     * The builder starts from the same defaults as the constructor, but keeps its own copies of
     * them, so a changed default must be changed in both places.
     */
    class SetupOptionsBuilder(private val smartlookAPIKey: String) {
        private var fps = DEFAULT_FPS
        private var adaptiveFramerate = true
        private var startNewSession = false
        private var startNewSessionAndUser = false
        private var eventTrackingModes: List<EventTrackingMode> = emptyList()
        private var experimental = false
        private var renderingMode: RenderingMode? = null
        private var renderingModeOption: RenderingModeOption? = null
        private var crashTrackingMode = CrashTrackingMode.NORMAL
        private var activity: Activity? = null

        fun setFps(fps: Int) = apply { this.fps = fps }
        fun useAdaptiveFramerate(enabled: Boolean) = apply { adaptiveFramerate = enabled }
        /**
         * These two flags can only be switched on; a builder has no way to clear them once set.
         */
        fun startNewSession() = apply { startNewSession = true }
        fun startNewSessionAndUser() = apply { startNewSessionAndUser = true }
        fun setEventTrackingModes(modes: List<EventTrackingMode>) = apply { eventTrackingModes = modes }
        fun setExperimental(experimental: Boolean) = apply { this.experimental = experimental }
        /**
         * Calling this without an option resets any earlier option to null, because the mode and
         * the option are always replaced together.
         */
        fun setRenderingMode(mode: RenderingMode, option: RenderingModeOption? = null) = apply {
            renderingMode = mode
            renderingModeOption = option
        }
        fun setCrashTrackingMode(mode: CrashTrackingMode) = apply { crashTrackingMode = mode }
        fun setActivity(activity: Activity) = apply { this.activity = activity }

        /**
         * Arguments are passed by position in constructor order; several are Booleans, so
         * reordering the constructor's parameters would silently swap their values.
         */
        fun build() = SetupOptions(
            smartlookAPIKey, fps, adaptiveFramerate, startNewSession, startNewSessionAndUser, eventTrackingModes,
            experimental, renderingMode, renderingModeOption, crashTrackingMode, activity
        )
    }

    /**
     * Shared by the constructor default and the builder's initial fps.
     */
    private const val DEFAULT_FPS = 2
}
