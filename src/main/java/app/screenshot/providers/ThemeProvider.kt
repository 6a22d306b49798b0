package app.screenshot.providers

import app.config.services.AppComponents
import session.SessionHandler

object ThemeProvider : () -> SessionHandler by { AppComponents.sessionHandler() }
