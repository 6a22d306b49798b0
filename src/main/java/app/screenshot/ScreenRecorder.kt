package app.screenshot

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.config.SdkState.SessionProvider
import app.core.SdkConstants
import app.device.DisplayInfo
import app.logging.ViewRootLogger.ViewRoot
import app.rendering.simplified.ColoredRect
import app.rendering.simplified.RenderingData
import app.rendering.simplified.Window
import app.screenshot.model.VideoSize
import app.screenshot.providers.BitmapHolderFactory
import app.screenshot.providers.DeviceConfigProvider
import app.screenshot.providers.EventTracker
import app.screenshot.providers.LoggerProvider
import app.screenshot.providers.MetricsProvider
import app.screenshot.providers.ScreenSizeProvider
import app.screenshot.providers.ScreenshotConfigProvider
import app.screenshot.providers.SessionHandlerProvider
import app.screenshot.providers.UploadQueueProvider
import app.screenshot.render.BaseRenderer
import app.sdk.lib.core.util.ActivityTracker
import app.sdk.lib.core.util.log.LogUtil
import app.storage.file.ContextExtractorUtil
import app.storage.file.FileStore
import app.touch.TouchTracker
import app.util.geometry.ViewRootsSize
import app.util.view.WindowDim
import app.video.mask.FrameMasker
import com.smartlook.sdk.smartlook.core.api.annotation.RenderingMode
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Records the screen: while recording, it captures on the main thread, at the fps that setup gave,
 * a frame of all the app's windows, masks it and stores it as a JPEG of the session's current
 * record (video_images/N/M.jpg). It closes a record after the server's longest record duration
 * and on stop, so the record can be uploaded.
 */
class ScreenRecorder {

    private val sessionHandler by lazy { SessionHandlerProvider() }
    private val viewRootLogger by lazy { LoggerProvider() }
    private val metricsRecorder by lazy { MetricsProvider() }
    private val screenshotConfig by lazy { ScreenshotConfigProvider() }
    private val screenSize by lazy { ScreenSizeProvider() }
    private val deviceConfig by lazy { DeviceConfigProvider() }
    private val uploadQueue by lazy { UploadQueueProvider() }
    private val bitmapHolder by lazy { BitmapHolderFactory() }

    private val isRecording = AtomicBoolean(false)
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val captureTask = Runnable { captureFrame() }

    private var sessionName: String? = null
    // The record that frames go to, -1 until the first frame of a record
    private var recordIndex = -1
    private var frameIndex = 0
    private var recordStart = 0L
    private var batteryLevelStart = -1f
    private var touchActivity: WeakReference<Activity>? = null

    fun recordingState() = isRecording

    /** Starts the session on the activity, and recording too unless the app turned automatic recording off. */
    fun start(activity: Activity) {
        ActivityTracker.register(activity.application)
        sessionHandler.startSession()
        sessionHandler.onActivityStarted(activity)
        attachTouches(activity)
        if (SessionProvider.recordingEnabled) resume()
    }

    /** As [start], for a setup made before any activity was started; the tracker gets the activities later. */
    fun startWithoutActivity() {
        ActivityTracker.register(ContextExtractorUtil.appContext() as Application)
        sessionHandler.startSession()
        if (SessionProvider.recordingEnabled) resume()
    }

    fun resume() {
        sessionHandler.startSession()
        if (isRecording.compareAndSet(false, true)) mainHandler.post(captureTask)
    }

    /** Stops capturing and closes the record that was being captured. */
    fun stop() {
        if (!isRecording.compareAndSet(true, false)) return
        mainHandler.removeCallbacks(captureTask)
        closeRecord()
    }

    /** Forgets the session that frames were captured for. */
    fun reset() {
        sessionName = null
        recordIndex = -1
        frameIndex = 0
    }

    /** Captures the next frames for the named session, in a record that starts now. */
    fun register(sessionName: String) {
        this.sessionName = sessionName
        recordStart = System.currentTimeMillis()
        batteryLevelStart = batteryLevel()
    }

    /**
     * Closes the last record of a session that the handler has just closed; on a crash no frame is
     * captured any more.
     */
    fun handleSessionClose(isCrash: Boolean, sessionId: String, isClosing: Boolean) {
        sessionHandler.getSessionByKey(sessionId)?.takeIf { !it.isClosing }
            ?.saveSessionFrame(isClosing, batteryLevelStart, batteryLevel())
        if (isCrash) {
            isRecording.set(false)
            mainHandler.removeCallbacks(captureTask)
        }
        if (sessionId == sessionName) reset()
    }

    private fun captureFrame() {
        if (!isRecording.get()) return
        mainHandler.postDelayed(captureTask, 1000L / EventTracker.fps().coerceAtLeast(1))
        if (!sessionHandler.hasSession() || !sessionHandler.isSessionRecording()) return

        val name = sessionHandler.getSessionId()
        if (name != sessionName) {
            reset()
            register(name)
        }
        val record = sessionHandler.getRecordCounterValue()
        if (record != recordIndex) {
            recordIndex = record
            frameIndex = 0
        }

        // Touches are tracked whatever the rendering mode
        ActivityTracker.currentActivity()?.let(::attachTouches)
        val viewRoots = viewRootLogger.viewRoots()
        TouchTracker.attachPopups(viewRoots)
        val renderingMode = SessionProvider.defaultRenderingMode
        if (renderingMode != RenderingMode.NO_RENDERING.code) writeFrame(name, record, renderingMode, viewRoots)

        // The server gives the longest record duration in seconds
        val maxRecordDuration = SessionProvider.sdkOptions?.maxRecordDuration ?: return
        if (System.currentTimeMillis() - recordStart >= maxRecordDuration * 1000L) closeRecord()
    }

    private fun writeFrame(sessionName: String, record: Int, renderingMode: String?, viewRoots: List<ViewRoot>) {
        if (viewRoots.isEmpty() || screenSize.screenSize() == null) return

        val viewRootsSize = FrameMasker.measureViewRoots(viewRoots)
        val rotation = DisplayInfo.DeviceMetrics.orientation() * 90
        val videoSize = FrameMasker.fitVideoSize(FrameMasker.calculateVideoSize(), rotation, viewRootsSize)
        val renderer = screenshotConfig.renderer(renderingMode)
        val frame = if (renderer == null) drawViews(viewRoots, viewRootsSize) else drawItems(renderer, viewRoots, viewRootsSize)
        val videoFrame = FrameMasker.scaleFrame(FrameMasker.rotateFrame(frame, rotation), videoSize)

        if (!FileStore.tryToFreeSpaceForWrite()) return
        try {
            val file = FileStore.getVideoImageFile(true, sessionName, record, frameIndex)
            FileStore.saveBitmapAsJpeg(videoFrame, screenshotConfig.jpegQuality(), file)
        } catch (e: IOException) {
            LogUtil.logException(LogAspect.PRIVATE, TAG, e)
            return
        }
        if (frameIndex == 0) {
            sessionHandler.setVideoStart(System.currentTimeMillis())
            FileStore.writeJson(deviceConfig.config(), FileStore.getConfigRawFile(true, sessionName, record))
        }
        frameIndex++
    }

    // The windows as they are drawn, with the sensitive views painted over
    private fun drawViews(viewRoots: List<ViewRoot>, viewRootsSize: ViewRootsSize): Bitmap {
        val frame = bitmapHolder.obtainBitmap(VideoSize(viewRootsSize.width, viewRootsSize.height))
        val canvas = Canvas(frame)
        canvas.drawColor(SdkConstants.screenshotBackgroundColor())
        val preDrawSensitiveViews = findSensitiveViews(viewRoots)
        viewRoots.forEach { root ->
            WindowDim.alphaOf(root.layoutParams())?.let { canvas.drawARGB(it.toInt(), 0, 0, 0) }
            canvas.save()
            canvas.translate(root.bounds.left.toFloat(), root.bounds.top.toFloat())
            root.view.draw(canvas)
            canvas.restore()
        }
        return FrameMasker.maskFrame(frame, preDrawSensitiveViews, findSensitiveViews(viewRoots))
    }

    private fun findSensitiveViews(viewRoots: List<ViewRoot>): Map<FrameMasker.ViewMapKey, Rect> {
        val result = LinkedHashMap<FrameMasker.ViewMapKey, Rect>()
        viewRoots.forEach { root ->
            (root.view as? ViewGroup)?.let {
                result.putAll(FrameMasker.findSensitiveViews(
                    it, sessionHandler.getTrackedViews(), sessionHandler.getExcludedViews(), sessionHandler.getIgnoredClasses()
                ))
            }
        }
        return result
    }

    // The windows' views as wireframes; they are also recorded as rendering data
    private fun drawItems(renderer: BaseRenderer, viewRoots: List<ViewRoot>, viewRootsSize: ViewRootsSize): Bitmap {
        val items = viewRoots.associate { it.hashCode() to metricsRecorder.record(it.view) }
        val windows = viewRoots.map { root ->
            val dimAmount = (WindowDim.alphaOf(root.layoutParams()) ?: 0f) / 255f
            Window(dimAmount, root.bounds, items[root.hashCode()].orEmpty().map {
                ColoredRect(colorOf(it.renderingItem.view), it.renderingItem.visibleViewRect)
            })
        }
        sessionHandler.trackRenderingData(RenderingData(windows))
        return renderer.renderBitmap(viewRoots, viewRootsSize, items)
    }

    // A view's own background colour, else the wireframe fill
    private fun colorOf(view: View): String =
        String.format("#%06X", ((view.background as? ColorDrawable)?.color ?: SdkConstants.fillColor()) and 0xFFFFFF)

    private fun closeRecord() {
        if (recordIndex < 0) return
        sessionHandler.saveSessionFrame(false, batteryLevelStart, batteryLevel())
        uploadQueue.uploadPending()
        recordIndex = -1
        recordStart = System.currentTimeMillis()
        batteryLevelStart = batteryLevel()
    }

    private fun attachTouches(activity: Activity) {
        if (touchActivity?.get() === activity) return
        touchActivity = WeakReference(activity)
        TouchTracker.attach(activity)
    }

    // The battery charge from 0 to 1, or -1 when the system does not tell it
    private fun batteryLevel(): Float {
        val status = ContextExtractorUtil.appContext()
            .registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return -1f
        val level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        return if (level < 0 || scale <= 0) -1f else level.toFloat() / scale
    }

    private companion object {
        const val TAG = "ScreenRecorder"
    }
}
