/*
 * Checks that a fragment added to a started FragmentActivity appears in the record as a fragment
 * view that starts and then stops with its activity. With navigation interactions ignored, no
 * fragment views may be recorded. The helper does the showing, stopping and reading, so the test
 * calls it once in each tracking mode.
 */
package session

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.analytic.api.EventTrackingMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.TestSdk

@RunWith(RobolectricTestRunner::class)
class FragmentTrackingTest {

    class ShownFragment : Fragment()

    // Shows a fragment in a started FragmentActivity, stops the activity and reads the record's fragment views
    private fun fragmentViews(): List<Pair<String, String>> {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        /**
         * commitNow applies the transaction synchronously, so the fragment is started before the
         * activity is paused.
         */
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, ShownFragment()).commitNow()
        controller.pause().stop()
        val views = TestSdk.closeAndRead().getJSONArray("views")
        /**
         * Only entries of type "fragment" are kept; any activity view entries are dropped.
         */
        return (0 until views.length()).map(views::getJSONObject).filter { it.getString("type") == "fragment" }
            .map { it.getString("vc_class_name") to it.getString("state") }
    }

    @Test
    fun aShownFragmentStartsAndStopsWithItsActivity() {
        val server = TestSdk.startServer()
        Smartlook.setupWithOptions(Smartlook.SetupOptionsBuilder("key").build())
        val name = ShownFragment::class.java.name
        assertEquals(listOf(name to "start", name to "stop"), fragmentViews())

        Smartlook.setEventTrackingModes(listOf(EventTrackingMode.IGNORE_NAVIGATION_INTERACTION))
        // The same steps, now with navigation interactions ignored, must yield no fragment
        // entries.
        assertEquals(emptyList<Pair<String, String>>(), fragmentViews())
        server.stop()
    }
}
