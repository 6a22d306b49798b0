/*
 * A function object that fetches AppComponents' DeviceConfig at each call.
 */
package app.screenshot.providers

import app.config.services.AppComponents
import app.device.DeviceConfig

object DeviceConfigProvider : () -> DeviceConfig by { AppComponents.deviceConfig() }
