// Stand-in for androidx.fragment.app.Fragment, which no registry here serves: only what the SDK
// touches (the class itself, whose name the session records).
package androidx.fragment.app

open class Fragment
