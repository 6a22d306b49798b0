/*
 * A function object that fetches AppComponents' ScreenSize at each call.
 */
package app.screenshot.providers

import app.config.services.AppComponents
import app.tracking.time.ScreenSize

object ScreenSizeProvider : () -> ScreenSize by { AppComponents.screenSize() }
