package com.devtodev.analytics.internal.backend

/** Who a request speaks for; [headers] names them as the server reads them. */
data class Identifiers(
    val deviceId: String,
    val previousDeviceId: String? = null,
    val userId: String? = null,
    val previousUserId: String? = null,
    val devtodevId: Long? = null
) {
    fun headers(): Map<String, String> = buildMap {
        put("DeviceId", deviceId)
        previousDeviceId?.let { put("PreviousDeviceId", it) }
        userId?.let { put("UserId", it) }
        previousUserId?.let { put("PreviousUserId", it) }
    }
}
