package com.smartlook.sdk.smartlook.core.api.annotation

enum class RenderingMode(val code: String) {
    NATIVE("native"),
    WIREFRAME("wireframe"),
    NO_RENDERING("no_rendering");

    companion object {
        /**
         * The mode with the given code, or null for an unknown one.
         */
        @JvmStatic
        fun fromCode(code: String): RenderingMode? = values().firstOrNull { it.code == code }
    }
}
