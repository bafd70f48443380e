package com.devtodev.analytics.internal.backend

/** The answer to a configuration request: null when the server gave none. */
data class BackendConfig(val configuration: ConfigEntry?)
