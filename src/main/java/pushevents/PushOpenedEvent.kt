/*
 * Serializes an opened-push record to a JSON object string; putOpt skips null values, so a missing
 * session id, link or level leaves its key out.
 */
package pushevents

import app.report.Record
import org.json.JSONObject

/** "po": a push the user opened, with the link it carried. */
internal class PushOpenedEvent(
    override val code: String,
    val timestamp: Long,
    val sessionId: Long?,
    val pushId: Int,
    val link: String?,
    val level: Int?
) : Record {
    override fun getJson(): String = JSONObject()
        .put("code", code).put("timestamp", timestamp).putOpt("sessionId", sessionId)
        .put("pushId", pushId).putOpt("link", link).putOpt("level", level).toString()
}
