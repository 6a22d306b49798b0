package app.sdk.lib.core.session.facade.rendering

import com.smartlook.sdk.smartlook.core.api.annotation.RenderingMode
import com.smartlook.sdk.smartlook.core.api.annotation.RenderingModeOption

/**
 * Maps a stored rendering code ("native", "no_rendering", "wireframe", "blueprint",
 * "icon_blueprint") to the public mode and option.
 */
object RenderingModeMapper {

    fun toRenderingMode(code: String?): RenderingMode? =
        RenderingMode.fromCode(code ?: "") ?: toRenderingModeOption(code)?.let { RenderingMode.WIREFRAME }

    fun toRenderingModeOption(code: String?): RenderingModeOption? = RenderingModeOption.fromCode(code ?: "")
}
