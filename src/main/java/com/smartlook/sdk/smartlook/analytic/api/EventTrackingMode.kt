package com.smartlook.sdk.smartlook.analytic.api

/**
 * What the SDK tracks. FULL_TRACKING has all three bits set; each IGNORE_ mode clears one.
 */
enum class EventTrackingMode(val code: Int) {
    FULL_TRACKING(0b111),
    IGNORE_USER_INTERACTION(0b110),
    IGNORE_NAVIGATION_INTERACTION(0b101),
    IGNORE_RAGE_CLICKS(0b011);

    /**
     * Whether the bit that this mode clears is still set in [flag]; FULL_TRACKING clears none.
     */
    fun isSetIn(flag: Byte): Boolean {
        val bit = FULL_TRACKING.code xor code
        return flag.toInt() and bit == bit
    }

    companion object {
        /**
         * Decodes a stored flag into its modes: FULL_TRACKING alone, or each IGNORE_ mode whose
         * bit is cleared.
         */
        @JvmStatic
        fun fromValue(flag: Byte): List<EventTrackingMode> =
            if (flag.toInt() and FULL_TRACKING.code == FULL_TRACKING.code) listOf(FULL_TRACKING)
            else values().filter { it != FULL_TRACKING && !it.isSetIn(flag) }
    }
}
