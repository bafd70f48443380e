package com.devtodev.analytics.external.analytics

/** How a progression ended: success, its length in seconds and the resources spent and earned. */
class DTDFinishProgressionEventParameters(
    var successful: Boolean = true,
    var duration: Long? = null,
    var spent: Map<String, Long>? = null,
    var earned: Map<String, Long>? = null
) {
    fun clone() = DTDFinishProgressionEventParameters(successful, duration, spent?.toMap(), earned?.toMap())
}
