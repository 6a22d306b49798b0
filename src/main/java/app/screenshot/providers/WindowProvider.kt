package app.screenshot.providers

import app.config.services.AppComponents
import app.device.DeviceConfig

object WindowProvider : () -> DeviceConfig by { AppComponents.deviceConfig() }
