/*
 * Function object that fetches the ViewRootLogger from AppComponents on each invocation.
 */
package app.screenshot.providers

import app.config.services.AppComponents
import app.logging.ViewRootLogger

object LoggerProvider : () -> ViewRootLogger by { AppComponents.logger() }
