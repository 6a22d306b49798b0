package com.smartlook.sdk.smartlook.analytic.automatic.annotation

enum class ViewType(val code: String) {
    ACTIVITY("activity"),
    FRAGMENT("fragment");

    companion object {
        /**
         * The type with the given code, ignoring case; an unknown code is an activity (a screen).
         */
        @JvmStatic
        fun fromCode(code: String): ViewType = values().firstOrNull { it.code.equals(code, true) } ?: ACTIVITY
    }
}
