// Stand-in for androidx.fragment.app.FragmentManager and FragmentTransaction, which no registry
// here serves: keeps the fragments added to an activity, starts and stops them with it, and tells
// the registered lifecycle callbacks. No views, back stack or nested fragments.
package androidx.fragment.app

class FragmentManager {

    abstract class FragmentLifecycleCallbacks {
        open fun onFragmentStarted(fm: FragmentManager, f: Fragment) = Unit
        open fun onFragmentStopped(fm: FragmentManager, f: Fragment) = Unit
    }

    private val fragments = mutableListOf<Fragment>()
    private val callbacks = mutableListOf<FragmentLifecycleCallbacks>()
    private var started = false

    /** [recursive] would also cover nested fragments, which this stand-in does not have. */
    fun registerFragmentLifecycleCallbacks(cb: FragmentLifecycleCallbacks, recursive: Boolean) {
        callbacks.add(cb)
    }

    fun beginTransaction() = FragmentTransaction(this)

    internal fun add(fragment: Fragment) {
        fragments.add(fragment)
        if (started) callbacks.forEach { it.onFragmentStarted(this, fragment) }
    }

    internal fun dispatchStart() {
        started = true
        fragments.forEach { f -> callbacks.forEach { it.onFragmentStarted(this, f) } }
    }

    internal fun dispatchStop() {
        started = false
        fragments.forEach { f -> callbacks.forEach { it.onFragmentStopped(this, f) } }
    }
}

class FragmentTransaction(private val manager: FragmentManager) {

    private val added = mutableListOf<Fragment>()

    /** The fragment's view would go into the [containerViewId] view; this stand-in shows none. */
    fun add(containerViewId: Int, fragment: Fragment) = apply { added.add(fragment) }

    fun commitNow() = added.forEach(manager::add)
}
