package app.sdk.recorder.lib.util

import java.util.UUID

/**
 * Makes the ids of the SDK: random keys, and session names that sort in the order the sessions
 * were started.
 */
object IdGenerator {

    fun newId(): String = UUID.randomUUID().toString()

    /** The creation time (13 digits) then a random part, e.g. "1700000000000-3f2a9c1d". */
    fun nextSessionName(): String = "%013d-%s".format(System.currentTimeMillis(), newId().substring(0, 8))
}
