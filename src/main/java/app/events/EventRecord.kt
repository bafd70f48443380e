/*
 * Holds one custom event's fields and turns them into a JSON string for reporting (getJson) or a
 * tab-indented text dump (toString). The timestamp is read from the clock once, when the record is
 * built, so repeated calls to either output show the same time. Null or empty parameters and
 * inProgress lists are left out of both outputs. Equality and hashing cover the constructor fields
 * only.
 */
package app.events

import app.report.Record
import org.json.JSONArray
import org.json.JSONObject

internal class EventRecord(
    val level: Int,
    val sessionId: Long,
    val name: String,
    val parameters: Map<String, Any>?,
    val inProgress: List<String>?
) : Record {
    override val code: String
        get() = "ce"

    /**
     * Not part of equals or hashCode, so two records with the same constructor values but built at
     * different times are equal.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun getJson(): String {
        val json = JSONObject()

        // The object starts empty and every key here is distinct, so accumulate stores a plain
        // value. A repeated key would turn that value into a JSON array.
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        json.accumulate("name", name)

        // A null or empty map writes no "parameters" key at all, not an empty object.
        parameters?.takeIf {
            it.isNotEmpty()
        }?.let { nonEmptyParameters ->
            val jsonParameters = JSONObject()

            for (entry in nonEmptyParameters.entries) {
                jsonParameters.accumulate(entry.key, entry.value)
            }

            json.accumulate("parameters", jsonParameters)
        }

        inProgress?.takeIf {
            it.isNotEmpty()
        }?.let { inProgressValue ->
            val jsonInProgress = JSONArray()

            for (item in inProgressValue) {
                jsonInProgress.put(item)
            }

            json.accumulate("inProgress", jsonInProgress)
        }

        return json.toString()
    }

    override fun toString(): String {
        val stringBuffer = StringBuffer()

        stringBuffer.append(
            "\n\t code: ${code}\n"
        ).append(
            "\t timestamp: ${timestamp}\n"
        ).append(
            "\t level: $level\n"
        )

        stringBuffer.append(
            "\t sessionId: ${sessionId}\n"
        ).append(
            "\t name: ${name}\n"
        )

        parameters?.takeIf {
            it.isNotEmpty()
        }?.let { nonEmptyParameters ->
            stringBuffer.append("\t parameters: \n")

            for (item in nonEmptyParameters.entries) {
                // Empty keys are skipped only in this text output; getJson still writes them.
                if (item.key.isNotEmpty()) {
                    stringBuffer.append(
                        "\t\tparameter key: ${item.key} value: ${item.value} \n"
                    )
                }
            }
        }

        inProgress?.takeIf {
            it.isNotEmpty()
        }?.let { inProgress ->
            stringBuffer.append("\t inProgress: $inProgress\n")
        }

        return stringBuffer.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is EventRecord) return false

        if (level != other.level) return false

        if (sessionId != other.sessionId) return false

        if (name != other.name) return false

        if (parameters != other.parameters) return false

        if (inProgress != other.inProgress) return false

        return true
    }

    /**
     * Uses the same five fields as equals, so equal records hash alike; a null map or list counts
     * as 0.
     */
    override fun hashCode(): Int {
        var result = level.hashCode()

        result = 31 * result + sessionId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (parameters?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }
}
