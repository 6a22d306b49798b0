// Stand-in for androidx.fragment.app.FragmentActivity, which no registry here serves: an Activity
// whose fragment manager starts and stops its fragments as the activity starts and stops.
package androidx.fragment.app

import android.app.Activity

open class FragmentActivity : Activity() {

    val supportFragmentManager = FragmentManager()

    override fun onStart() {
        super.onStart()
        supportFragmentManager.dispatchStart()
    }

    override fun onStop() {
        super.onStop()
        supportFragmentManager.dispatchStop()
    }
}
