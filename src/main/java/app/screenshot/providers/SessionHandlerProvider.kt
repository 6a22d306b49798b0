/*
 * A function object that fetches AppComponents' SessionHandler at each call.
 */
package app.screenshot.providers

import app.config.services.AppComponents
import session.SessionHandler

object SessionHandlerProvider : () -> SessionHandler by { AppComponents.sessionHandler() }
