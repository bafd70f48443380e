/*
 * Implemented by TrackedRecord, whose getJson adds shared event properties.
 */
package app.report

/** A tracked event: its code and its JSON as it goes to the server. */
interface Record {
    val code: String
    fun getJson(): String
}
