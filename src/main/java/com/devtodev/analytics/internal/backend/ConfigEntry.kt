package com.devtodev.analytics.internal.backend

import org.json.JSONArray
import org.json.JSONObject

/**
 * The SDK configuration the server sends: the parameter limit, excluded events (code to names; an
 * empty list excludes the whole code), when to send (events count, seconds between sends), the
 * session timeout and currency-accrual interval in seconds, and the A/B config and activation
 * hold-up times in seconds.
 */
data class ConfigEntry(
    val eventParamsCount: Int = 20,
    val exclusions: Map<String, List<String>> = emptyMap(),
    val countForRequest: Int = 40,
    val timeForRequest: Long = 120,
    val sessionTimeout: Long = 300,
    val currencyAccrualTimeout: Long = 60,
    val configHoldUpTime: Double = 10.0,
    val activationHoldUpTime: Double = 10.0
) {
    fun toJson(): String = JSONObject()
        .put("eventParamsCount", eventParamsCount)
        .put("exclude", JSONObject().apply { exclusions.forEach { (code, names) -> put(code, JSONArray(names)) } })
        .put("countForRequest", countForRequest)
        .put("timeForRequest", timeForRequest)
        .put("sessionTimeout", sessionTimeout)
        .put("currencyAccrualTimeout", currencyAccrualTimeout)
        .put("configHoldUpTime", configHoldUpTime)
        .put("activationHoldUpTime", activationHoldUpTime)
        .toString()

    companion object {
        fun setDefaultConfiguration() = ConfigEntry()

        /** Reads a configuration; a field the JSON lacks keeps its default. */
        fun fromJson(text: String): ConfigEntry {
            val json = JSONObject(text)
            val default = ConfigEntry()
            val exclude = json.optJSONObject("exclude")
            return ConfigEntry(
                json.optInt("eventParamsCount", default.eventParamsCount),
                exclude?.keys()?.asSequence()?.associateWith { code ->
                    exclude.getJSONArray(code).let { names -> List(names.length()) { names.getString(it) } }
                } ?: default.exclusions,
                json.optInt("countForRequest", default.countForRequest),
                json.optLong("timeForRequest", default.timeForRequest),
                json.optLong("sessionTimeout", default.sessionTimeout),
                json.optLong("currencyAccrualTimeout", default.currencyAccrualTimeout),
                json.optDouble("configHoldUpTime", default.configHoldUpTime),
                json.optDouble("activationHoldUpTime", default.activationHoldUpTime)
            )
        }
    }
}
