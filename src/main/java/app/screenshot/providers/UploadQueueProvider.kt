/*
 * A function object that fetches AppComponents' UploadQueue at each call.
 */
package app.screenshot.providers

import app.config.services.AppComponents
import app.recorder.api.UploadQueue

object UploadQueueProvider : () -> UploadQueue by { AppComponents.uploadQueue() }
