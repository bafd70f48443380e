package backend

import com.devtodev.analytics.internal.backend.BackendConfig

/**
 * Backend facade for user status, user data and configuration.
 */
internal interface BackendConfigApi {
    /**
     * Every call takes only a raw data string, with no request method.
     */
    fun getUserStatus(data: String): State
    fun getErrorResponse(data: String): BackendResultBase
    fun getResult(data: String): BackendResult
    fun getConfig(data: String): BackendConfig
}
