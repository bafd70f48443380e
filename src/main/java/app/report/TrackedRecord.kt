/*
 * Builds one event's JSON from its non-null fields, then sets the common properties on top.
 */
package app.report

import org.json.JSONObject

/**
 * Every tracked event other than the custom event and the push events: its [code], when it
 * happened, the user's level and session, and its own [fields] (null ones left out; maps and lists
 * become JSON objects and arrays).
 */
internal class TrackedRecord(
    override val code: String,
    val timestamp: Long,
    val level: Int,
    val sessionId: Long?,
    val fields: Map<String, Any?>
) : Record {
    /**
     * The common keys are put after the fields, so a field named code or level is overwritten.
     * putOpt leaves sessionId out when it is null.
     */
    override fun getJson(): String = JSONObject(fields.filterValues { it != null })
        .put("code", code)
        .put("timestamp", timestamp)
        .put("level", level)
        .putOpt("sessionId", sessionId)
        .toString()
}
