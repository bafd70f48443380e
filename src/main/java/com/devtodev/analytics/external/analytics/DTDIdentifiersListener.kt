package com.devtodev.analytics.external.analytics

fun interface DTDIdentifiersListener {
    fun didReceiveDevtodevId(devtodevId: Long)
}
