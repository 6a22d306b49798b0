package app.touch

import android.content.res.Resources
import android.view.MotionEvent
import android.view.ViewConfiguration
import app.event.PointerTouch
import kotlin.math.hypot

/**
 * Follows each touch sequence, from the first pointer down to the last pointer up, and hands the
 * finished sequence to the handler: always as a multitouch, then as a move when the first pointer
 * travelled beyond the touch slop, or as a tap when one pointer was lifted before a long press.
 * The third quick tap on one spot is also reported as a rage click.
 */
class MultitouchDetector(private val handler: TouchGestureHandler) {

    private val density = Resources.getSystem().displayMetrics.density
    private val touchSlop = TOUCH_SLOP_DP * density
    private val rageClickRadius = RAGE_CLICK_RADIUS_DP * density

    // The current sequence: every pointer position, in screen pixels
    private val touches = mutableListOf<PointerTouch>()
    private var start: PointerTouch? = null
    private var startTime = 0L
    private var maxPointers = 0
    private var moved = false

    // The current burst of taps: each one near the first and soon after the previous one
    private var burstTaps = 0
    private var burstX = 0
    private var burstY = 0
    private var lastTapTime = 0L

    fun process(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                clearSequence()
                startTime = event.eventTime
                addPoints(event)
                start = touches.first()
            }
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP ->
                if (start != null) addPoints(event)
            MotionEvent.ACTION_UP -> if (start != null) {
                addPoints(event)
                finishSequence(event.eventTime)
            }
            // A cancelled sequence is dropped
            MotionEvent.ACTION_CANCEL -> clearSequence()
        }
    }

    fun reset() {
        clearSequence()
        burstTaps = 0
    }

    private fun addPoints(event: MotionEvent) {
        // getX/getY are relative to the receiver; the raw offset of the event moves them on screen
        val offsetX = event.rawX - event.x
        val offsetY = event.rawY - event.y
        for (index in 0 until event.pointerCount) {
            touches.add(
                PointerTouch(
                    (event.getX(index) + offsetX).toInt(),
                    (event.getY(index) + offsetY).toInt(),
                    event.getPointerId(index)
                )
            )
        }
        maxPointers = maxOf(maxPointers, event.pointerCount)
        start?.let { first ->
            val index = event.findPointerIndex(first.id)
            if (index >= 0 && hypot(
                    event.getX(index) + offsetX - first.x,
                    event.getY(index) + offsetY - first.y
                ) > touchSlop
            ) moved = true
        }
    }

    private fun finishSequence(endTime: Long) {
        val first = start ?: return
        val end = touches.last { it.id == first.id }
        val duration = endTime - startTime
        handler.onMultitouch(touches.toList())
        when {
            moved -> {
                burstTaps = 0
                handler.onMove(first, end, duration)
            }
            maxPointers == 1 && duration < ViewConfiguration.getLongPressTimeout() -> onTap(first, endTime)
        }
        clearSequence()
    }

    private fun onTap(tap: PointerTouch, time: Long) {
        handler.onTap(tap.x, tap.y)
        if (burstTaps > 0 && time - lastTapTime <= RAGE_CLICK_INTERVAL &&
            hypot((tap.x - burstX).toFloat(), (tap.y - burstY).toFloat()) <= rageClickRadius
        ) {
            burstTaps++
        } else {
            burstTaps = 1
            burstX = tap.x
            burstY = tap.y
        }
        lastTapTime = time
        // One rage click per burst, however long it goes on
        if (burstTaps == RAGE_CLICK_TAPS) handler.onRageClick()
    }

    private fun clearSequence() {
        touches.clear()
        start = null
        maxPointers = 0
        moved = false
    }

    companion object {
        private const val TOUCH_SLOP_DP = 8f
        private const val RAGE_CLICK_RADIUS_DP = 48f
        private const val RAGE_CLICK_INTERVAL = 500L
        private const val RAGE_CLICK_TAPS = 3
    }
}
