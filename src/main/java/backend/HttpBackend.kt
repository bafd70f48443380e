/*
 * Implements each backend call as a POST to a fixed path under baseUrl. One helper, post, adds the
 * identifier headers, AppKey and SdkVersion, applies 10-second timeouts, and collects the status,
 * headers and body. Each public method then maps that Result to its own outcome type. Depending on
 * the call, a failure becomes an offline or timeout state, an idle or failed state, a server-error
 * receipt status, a null config or a thrown JSONException. Answer.ok throws for anything but 200,
 * so parsing only ever sees the bodies of successful answers.
 */
package backend

import batch.BatchItem
import com.devtodev.analytics.external.anticheat.DTDReceiptStatus
import com.devtodev.analytics.external.anticheat.DTDVerifyResponse
import com.devtodev.analytics.internal.backend.BackendConfig
import com.devtodev.analytics.internal.backend.ConfigEntry
import com.devtodev.analytics.internal.logger.Logger
import mitador.SdkVersion
import org.json.JSONException
import org.json.JSONObject
import providers.ExperimentsData
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.TreeMap

/** The BackendApi over HttpURLConnection against the server at [baseUrl]. */
internal class HttpBackend(private val baseUrl: String, private val appKey: String) : BackendApi {

    /** A server's answer: status code, headers (names in any case) and body text. */
    private class Answer(val code: Int, val headers: Map<String, String>, val body: String) {
        /** The body when the server answered 200; throws otherwise. */
        fun ok(): String = if (code == HttpURLConnection.HTTP_OK) body else throw JSONException("HTTP $code")

        /** The body of a 200 answer as JSON; throws when it is not JSON. */
        fun json() = JSONObject(ok())
    }

    /** POSTs [message] to [path]; the failure is the connection's exception. */
    private fun post(method: String, path: String, message: BackendMessage, extraHeaders: Map<String, String> = emptyMap()): Result<Answer> =
        runCatching {
            // Maps are joined with +, so a later map wins on a shared name: extraHeaders override
            // AppKey and SdkVersion, which override the identifier headers.
            val content = JsonRequestContent(
                message.data,
                message.identifiers.headers() + mapOf("AppKey" to appKey, "SdkVersion" to SdkVersion.version) + extraHeaders
            )
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = TIMEOUT_MILLIS
                connection.readTimeout = TIMEOUT_MILLIS
                connection.doOutput = true
                // The header values sent come from the content object, not from the map passed in.
                content.getBase64Headers().forEach { (name, value) -> connection.setRequestProperty(name, value) }
                // The body is written before responseCode is read; reading the code is what
                // completes the request.
                connection.outputStream.use { it.write(content.getContent()) }
                val code = connection.responseCode
                // Case-insensitive keys, so lookups such as Retry-After match whatever case the
                // server uses.
                val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
                // HttpURLConnection lists the status line under a null name, which is skipped. A
                // repeated header keeps only its first value.
                connection.headerFields.forEach { (name, values) -> if (name != null) headers[name] = values.first() }
                // For status 400 and above the body is read from errorStream, which can be null;
                // the body is then "".
                val stream = if (code >= 400) connection.errorStream else connection.inputStream
                Answer(code, headers, stream?.use { it.readBytes().decodeToString() } ?: "")
            } finally {
                // Runs even when writing or reading throws, so the connection is always released.
                connection.disconnect()
            }
        }.onFailure { Logger.debug("$method: no answer from $path", it) }

    override fun getUserDataResponse(method: String, message: BackendMessage): BackendResult {
        // Returning from the inline getOrElse lambda leaves the method. A timeout is reported
        // apart from every other transport failure.
        val answer = post(method, "/user", message).getOrElse {
            return if (it is SocketTimeoutException) BackendTimeout else BackendOffline
        }
        // Only a whole number of seconds is accepted; an HTTP-date Retry-After gives null.
        val retryAfter = answer.headers["Retry-After"]?.toLongOrNull()
        // Checks run in order. For example, 503 with "Retry-After: 120" gives
        // BackendUserDataRetry(120), while 503 with no usable Retry-After falls through to
        // BackendUserDataError(503, body).
        return when {
            answer.code == 204 -> BackendNoData
            answer.code == 401 -> BackendUnauthorized
            (answer.code == 429 || answer.code == 503) && retryAfter != null -> BackendUserDataRetry(retryAfter)
            answer.code != 200 -> BackendUserDataError(answer.code, answer.body)
            else -> runCatching {
                val json = answer.json()
                val user = json.getJSONObject("userData")
                SummaryBackendData(
                    UserIdentifications(
                        json.getLong("devtodevId"),
                        if (json.isNull("crossPlatformDevtodevId")) null else json.getLong("crossPlatformDevtodevId"),
                        json.getLong("devtodevIdTimestamp")
                    ),
                    UserData(
                        created = user.getLong("created"),
                        isNewUser = user.getBoolean("isNewUser"),
                        firstVersion = user.getString("firstVersion"),
                        paymentsCount = user.getLong("paymentsCount"),
                        paymentsSum = user.getDouble("paymentsSum"),
                        subscriptionPaymentsCount = user.getLong("subscriptionPaymentsCount"),
                        subscriptionPaymentsSum = user.getDouble("subscriptionPaymentsSum")
                    )
                )
            }.getOrElse { BackendUserDataError(answer.code, answer.body) }
        }
    }

    /**
     * Any failure, from no connection to a non-200 answer or an unreadable body, gives
     * IdleState.instance.
     */
    override fun getOffers(method: String, message: BackendMessage): BackendResultBase =
        post(method, "/abtests/offer", message).mapCatching { answer ->
            val offers = answer.json().getJSONArray("experiments")
            InvolvedExperimentsResult().apply {
                // Each offer becomes its experiment id and the group name assigned to the user.
                experiments = List(offers.length()) { offers.getJSONObject(it).let { o -> InvolvedExperiment(o.getLong("id"), o.getString("group")) } }
            }
        }.getOrElse { IdleState.instance }

    override fun getExperiments(method: String, message: BackendMessage): ExperimentsData {
        // Unlike the other calls, this one throws instead of returning a state. A non-200 answer
        // also throws, through json().
        val answer = post(method, "/abtests/state", message).getOrElse { throw JSONException("$method: no answer") }
        val inactive = answer.json().getJSONArray("inactive")
        // Keeps only the ids listed as inactive.
        return ExperimentsData(List(inactive.length()) { inactive.getLong(it) })
    }

    /**
     * Any failure leaves the BackendConfig holding null.
     */
    override fun getConfig(method: String, message: BackendMessage): BackendConfig =
        BackendConfig(post(method, "/config", message).mapCatching { ConfigEntry.fromJson(it.ok()) }.getOrNull())

    override fun verifyReceipt(method: String, message: BackendMessage): DTDVerifyResponse =
        post(method, "/verify", message).mapCatching { answer ->
            val json = answer.json()
            // Any status other than exactly "valid" counts as not valid.
            val status = if (json.getString("status") == "valid") DTDReceiptStatus.ReceiptValid else DTDReceiptStatus.ReceiptNotValid
            // The result is null when the key is absent.
            DTDVerifyResponse(status, json.optString("result", null))
        }.getOrElse { DTDVerifyResponse(DTDReceiptStatus.ReceiptServerError, null) }

    override fun getAbTestConfig(method: String, message: BackendMessage): State =
        post(method, "/abtests", message).mapCatching { answer ->
            val json = answer.json()
            val experiments = json.getJSONArray("experiments")
            Batch().apply {
                // The config's version number is stored as the batch timestamp.
                timestamp = json.getLong("version")
                // The country is null when userProperties has no country key; a missing
                // userProperties object fails the whole parse.
                source = UserProperties(json.getJSONObject("userProperties").optString("country", null))
                items = List(experiments.length()) { index ->
                    val item = experiments.getJSONObject(index)
                    // groups and conditions are kept as JSON text, and conditions defaults to
                    // "{}". For experiment 7 of the example settings, this gives id 7, active
                    // true, completionDate null, and parameters
                    // {"A":{"button":"red"},"B":{"button":"green"}}.
                    BatchItem(
                        item.getLong("id"),
                        item.getBoolean("active"),
                        if (item.isNull("completionDate")) null else item.getLong("completionDate"),
                        item.getJSONObject("groups").toString(),
                        (item.optJSONObject("conditions") ?: JSONObject()).toString()
                    )
                }
            }
        }.getOrElse { FailedState.instance }

    /**
     * The Uuid header carries the report's uuid with the body.
     */
    override fun sendReport(method: String, message: BackendMessage, uuid: String): BackendOutcome =
        if (post(method, "/report", message, mapOf("Uuid" to uuid)).getOrNull()?.code == HttpURLConnection.HTTP_OK) {
            BackendOutcome.EmptyOutcome
        } else {
            BackendOutcome.NoResponseOutcome
        }

    private companion object {
        /**
         * Used for both the connect and the read timeout of every request.
         */
        const val TIMEOUT_MILLIS = 10_000
    }
}
