/*
 * Function object that fetches the MetricsRecorder from AppComponents on each invocation.
 */
package app.screenshot.providers

import app.config.services.AppComponents
import app.render.tree.MetricsRecorder

object MetricsProvider : () -> MetricsRecorder by { AppComponents.metricsRecorder() }
