/*
 * Serializes a push-token record to a JSON string; token and enabled flag are always written,
 * while putOpt drops a null session id.
 */
package pushevents

import app.report.Record
import org.json.JSONObject

/** "pt": the app's push token and whether pushes are enabled. */
internal class PushTokenEvent(
    override val code: String,
    val timestamp: Long,
    val sessionId: Long?,
    val token: String,
    val enabled: Boolean
) : Record {
    override fun getJson(): String = JSONObject()
        .put("code", code).put("timestamp", timestamp).putOpt("sessionId", sessionId)
        .put("token", token).put("enabled", enabled).toString()
}
