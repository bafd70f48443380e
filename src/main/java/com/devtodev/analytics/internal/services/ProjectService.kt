package com.devtodev.analytics.internal.services

import android.content.Context
import app.storage.DatabaseHelper
import com.devtodev.analytics.internal.backend.ConfigEntry
import providers.ServiceLocator

class ProjectService(context: Context, db: DatabaseHelper, val appKey: String, locator: ServiceLocator) {
    var configuration: ConfigEntry = TODO("core issue")
    var trackingAvailable: Boolean = TODO("core issue")
    fun getDeviceResolution(): DeviceResolution = TODO("core issue")
    fun getDeviceConstants(): DeviceConstants = TODO("core issue")

    class DeviceResolution(private val inches: Double) {
        fun getScreenInches(): Double = inches
    }

    class DeviceConstants(private val language: String) {
        fun getLanguage(): String = language
    }
}
