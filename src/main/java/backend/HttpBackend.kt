package backend

import com.devtodev.analytics.external.anticheat.DTDVerifyResponse
import com.devtodev.analytics.internal.backend.BackendConfig
import providers.ExperimentsData

/** The BackendApi over HttpURLConnection against the server at [baseUrl]. */
internal class HttpBackend(private val baseUrl: String, private val appKey: String) : BackendApi {
    override fun getUserDataResponse(method: String, message: BackendMessage): BackendResult = TODO("backend issue")
    override fun getErrorResponse(method: String, message: BackendMessage): BackendResultBase = TODO("backend issue")
    override fun getExperiments(method: String, message: BackendMessage): ExperimentsData = TODO("backend issue")
    override fun getConfig(method: String, message: BackendMessage): BackendConfig = TODO("backend issue")
    override fun verifyReceipt(method: String, message: BackendMessage): DTDVerifyResponse = TODO("backend issue")
    override fun getUserStatus(method: String, message: BackendMessage): State = TODO("backend issue")
    override fun getTokenStatus(method: String, message: BackendMessage, data: String): BackendOutcome = TODO("backend issue")
}
