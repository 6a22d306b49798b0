package session

import app.config.services.AppComponents

/** A session's components are the SDK's components. */
typealias SessionComponents = AppComponents
