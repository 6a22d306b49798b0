/*
 * Checks recorded frames pixel by pixel, rendering with native graphics, and checks the video size
 * calculation. The first test lays out three coloured boxes, records at 4 fps and reads the JPEG
 * frames back, mapping each box's centre onto the smaller frame. It then stops, switches to
 * wireframe rendering, resumes into a second record and inspects its rendering data. The second
 * test feeds screen sizes to FrameMasker.fitVideoSize.
 */
package app.screenshot

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.config.services.AppComponents
import app.core.SdkConstants
import app.screenshot.model.VideoSize
import app.util.ViewGeometry
import app.util.geometry.ViewRootsSize
import app.video.mask.FrameMasker
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.core.api.annotation.RenderingMode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs
import testutil.TestSdk
import java.io.File
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenRecorderTest {

    private fun box(view: View, color: Int) = view.apply {
        setBackgroundColor(color)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120)
    }

    /**
     * Records live under sessions/<session id>/<part>/<record index> in the app's files directory.
     */
    private fun recordDir(activity: Activity, part: String, record: Int) =
        File(activity.filesDir, "sessions/${AppComponents.sessionHandler().getSessionId()}/$part/$record")

    // The frame's colour at the view's centre, the frame being the screen scaled down
    private fun colorAt(frame: File, view: View): Int {
        val bitmap = frame.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        val rect = ViewGeometry.RectMath.viewRect(view)
        val screen = view.rootView
        // Scales screen coordinates down to the frame, multiplying before dividing to keep integer
        // precision: a centre at x 540 on a 1080-wide screen maps to 200 in a 400-wide frame.
        return bitmap.getPixel(rect.centerX() * bitmap.width / screen.width, rect.centerY() * bitmap.height / screen.height)
    }

    private fun assertColor(expected: Int, actual: Int) = listOf(Color::red, Color::green, Color::blue).forEach {
        // Each channel may differ by up to 23, since JPEG compression shifts colours slightly.
        assertTrue("expected ${Integer.toHexString(expected)}, got ${Integer.toHexString(actual)}", abs(it(expected) - it(actual)) < 24)
    }

    @Test
    fun recordsMaskedFramesThenWireframesAndClosesRecordsOnStop() {
        TestSdk.startServer()
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().filesDir, 100_000, 100_000, 100_000)
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val activity = controller.get()
        val masked = box(EditText(activity), Color.RED)
        val plain = box(TextView(activity), Color.GREEN)
        val ignored = box(EditText(activity), Color.BLUE)
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            listOf(masked, plain, ignored).forEach(::addView)
        })
        controller.start().resume().visible()

        // The SDK starts after the activity is visible and is handed that activity directly.
        Smartlook.setupWithOptionsAndStart(Smartlook.SetupOptionsBuilder("key").setFps(4).setActivity(activity).build())
        Smartlook.ignoreView(ignored)
        Smartlook.setOutlineColor(Color.MAGENTA)
        val looper = shadowOf(Looper.getMainLooper())
        // At 4 fps a frame comes every 250 ms, so 1100 ms is enough for frames 0 to 4, hence 4.jpg
        // below.
        looper.idleFor(Duration.ofMillis(1100))
        assertTrue(Smartlook.isRecording())
        // the link's time is the milliseconds since the first frame, once the server's lookup answer came
        assertTrue(TestSdk.awaitUntil { Smartlook.getSessionUrlWithTime(false) != null })
        assertTrue(Smartlook.getSessionUrlWithTime(true)!!.substringAfter("?time=").toLong() in 0..1100)

        val frames = recordDir(activity, "video_images", 0)
        assertTrue(File(frames, "4.jpg").exists())
        assertTrue(File(frames, "config_raw.txt").exists())
        val frame = File(frames, "3.jpg")
        // The masked EditText shows the outline colour set above, the TextView its own green, and
        // the ignored EditText its blue.
        assertColor(Color.MAGENTA, colorAt(frame, masked))
        assertColor(Color.GREEN, colorAt(frame, plain))
        assertColor(Color.BLUE, colorAt(frame, ignored))

        Smartlook.stopRecording()
        assertFalse(Smartlook.isRecording())
        // Stopping writes session.txt into the first record's folder.
        assertTrue(File(recordDir(activity, "session", 0), "session.txt").exists())

        Smartlook.applyRenderingMethod(RenderingMode.WIREFRAME, null)
        // Resuming opens record 1, whose frames go to video_images/1.
        Smartlook.resumeRecording()
        looper.idleFor(Duration.ofMillis(600))
        assertTrue(Smartlook.isRecording())
        // In wireframe the TextView is drawn in the SDK's fill colour instead of green.
        assertColor(SdkConstants.fillColor(), colorAt(File(recordDir(activity, "video_images", 1), "1.jpg"), plain))
        Smartlook.stopRecording()
        val record = JSONObject(File(recordDir(activity, "session", 1), "session.txt").readText())
        val window = record.getJSONArray("rendering_data").getJSONObject(0).getJSONArray("windows").getJSONObject(0)
        assertTrue(window.getJSONArray("data").length() >= 4)
    }

    @Test
    fun videoSizeKeepsTheShapeOfTheRotatedRoots() {
        val maxSize = VideoSize(400, 720)
        // Width stays 400 and the height follows the roots' shape, rounded down: 400 × 1920 / 1080
        // ≈ 711 becomes 704.
        assertEquals(VideoSize(400, 704), FrameMasker.fitVideoSize(maxSize, 0, ViewRootsSize(1080, 1920)))
        // Rotated by 90, landscape roots of 1920 × 1080 give the same portrait size as unrotated
        // 1080 × 1920.
        assertEquals(VideoSize(400, 704), FrameMasker.fitVideoSize(maxSize, 90, ViewRootsSize(1920, 1080)))
        // Wider roots: 400 × 608 / 1080 ≈ 225 becomes 224.
        assertEquals(VideoSize(400, 224), FrameMasker.fitVideoSize(VideoSize(400, 720), 0, ViewRootsSize(1080, 608)))
    }
}
