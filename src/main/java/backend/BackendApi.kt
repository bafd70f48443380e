package backend

import com.devtodev.analytics.external.anticheat.DTDVerifyResponse
import com.devtodev.analytics.internal.backend.BackendConfig
import org.json.JSONException
import providers.ExperimentsData

/**
 * Backend operations; each takes the request method and a [BackendMessage].
 */
internal interface BackendApi {

    /**
     * Returns a BackendResult subtype, such as offline, timeout, retry or error, rather than
     * throwing.
     */
    fun getUserDataResponse(method: String, message: BackendMessage): BackendResult

    fun getOffers(method: String, message: BackendMessage): BackendResultBase

    /**
     * The only operation declared to throw JSONException; callers must handle it.
     */
    @Throws(JSONException::class)
    fun getExperiments(method: String, message: BackendMessage): ExperimentsData

    fun getConfig(method: String, message: BackendMessage): BackendConfig

    fun verifyReceipt(method: String, message: BackendMessage): DTDVerifyResponse

    fun getAbTestConfig(method: String, message: BackendMessage): State

    /**
     * Takes the report's uuid beyond the method and message.
     */
    fun sendReport(method: String, message: BackendMessage, uuid: String): BackendOutcome
}
