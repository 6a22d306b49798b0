package app.screenshot.render

import app.sdk.lib.core.session.facade.rendering.RenderingModeMapper
import com.smartlook.sdk.smartlook.core.api.annotation.RenderingModeOption

/** How frames are drawn and stored: the renderer of each wireframe mode and the JPEG quality. */
class ScreenshotConfig {

    private val wireframeRenderer by lazy { OverlayRenderer(showIcons = false) }
    private val iconRenderer by lazy { OverlayRenderer(showIcons = true) }

    fun jpegQuality() = JPEG_QUALITY

    /** The renderer of a wireframe mode code (icons on "icon_blueprint"), or null for the other modes. */
    internal fun renderer(renderingMode: String?): BaseRenderer? =
        when (RenderingModeMapper.toRenderingModeOption(renderingMode)) {
            null -> null
            RenderingModeOption.ICON_BLUEPRINT -> iconRenderer
            else -> wireframeRenderer
        }

    private companion object {
        const val JPEG_QUALITY = 80
    }
}
