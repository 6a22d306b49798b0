/*
 * Function object that fetches the ScreenshotConfig from AppComponents on each invocation.
 */
package app.screenshot.providers

import app.config.services.AppComponents
import app.screenshot.render.ScreenshotConfig

object ScreenshotConfigProvider : () -> ScreenshotConfig by { AppComponents.screenshotConfig() }
