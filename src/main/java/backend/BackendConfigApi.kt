package backend

import com.devtodev.analytics.internal.backend.BackendConfig

/**
 * Backend facade for the A/B-test config, offers, user data and configuration.
 */
internal interface BackendConfigApi {
    /**
     * Every call takes only a raw data string, with no request method.
     */
    fun getAbTestConfig(data: String): State
    fun getOffers(data: String): BackendResultBase
    fun getResult(data: String): BackendResult
    fun getConfig(data: String): BackendConfig
}
