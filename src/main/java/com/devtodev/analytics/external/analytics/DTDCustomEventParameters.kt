package com.devtodev.analytics.external.analytics

/** The parameters of a custom event: names to String, Long, Double or Boolean values. */
class DTDCustomEventParameters {
    val params: MutableMap<String, Any> = linkedMapOf()

    fun add(key: String, value: String) = apply { params[key] = value }
    fun add(key: String, value: Long) = apply { params[key] = value }
    fun add(key: String, value: Double) = apply { params[key] = value }
    fun add(key: String, value: Boolean) = apply { params[key] = value }
}
