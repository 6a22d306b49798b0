package com.smartlook.sdk.smartlook.analytic.automatic.annotation

enum class ViewState(val code: String) {
    START("start"),
    STOP("stop");

    companion object {
        /**
         * The state with the given code, ignoring case; an unknown code is START.
         */
        @JvmStatic
        fun fromCode(code: String): ViewState = values().firstOrNull { it.code.equals(code, true) } ?: START
    }
}
