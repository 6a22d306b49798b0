package com.smartlook.sdk.smartlook.core.api.annotation

enum class RenderingModeOption(val code: String) {
    WIREFRAME("wireframe"),
    BLUEPRINT("blueprint"),
    ICON_BLUEPRINT("icon_blueprint");

    companion object {
        /**
         * The option with the given code, or null for an unknown one.
         */
        @JvmStatic
        fun fromCode(code: String): RenderingModeOption? = values().firstOrNull { it.code == code }
    }
}
