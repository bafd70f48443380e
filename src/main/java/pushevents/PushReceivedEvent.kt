/*
 * Serializes a received-push record to a JSON string; putOpt skips a null session id or level, so
 * neither key appears then.
 */
package pushevents

import app.report.Record
import org.json.JSONObject

/** "pr": a push that reached the device. */
internal class PushReceivedEvent(
    override val code: String,
    val timestamp: Long,
    val sessionId: Long?,
    val pushId: Int,
    val level: Int?
) : Record {
    override fun getJson(): String = JSONObject()
        .put("code", code).put("timestamp", timestamp).putOpt("sessionId", sessionId)
        .put("pushId", pushId).putOpt("level", level).toString()
}
