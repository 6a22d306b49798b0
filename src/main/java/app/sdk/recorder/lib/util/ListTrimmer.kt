package app.sdk.recorder.lib.util

import sdk.core.capture.internal.model.base.common.EventBase

/**
 * Keeps lists of state events (orientation, connection, modes) short: an event that repeats the
 * last state is not added, and a new record starts with only the state in effect at its start.
 */
object ListTrimmer {

    /** Adds [item] unless the list's last event holds the same state. */
    fun <T : EventBase> add(list: MutableList<T>, item: T) {
        if (list.lastOrNull()?.let { state(it) == state(item) } != true) list.add(item)
    }

    /**
     * The events from [start] on, led by the last earlier event moved to [start], as the state
     * the record starts in.
     */
    fun <T : EventBase> trimBefore(list: List<T>, start: Long): MutableList<T> {
        val (before, after) = list.partition { it.eventTime < start }
        return before.lastOrNull()?.let { last ->
            last.setTimestamp(start)
            (listOf(last) + after).toMutableList()
        } ?: after.toMutableList()
    }

    // The event's JSON without the base fields, such as its time
    private fun state(event: EventBase) = event.toJson().apply {
        EventBase().toJson().keys().forEach { remove(it) }
    }.toString()
}
