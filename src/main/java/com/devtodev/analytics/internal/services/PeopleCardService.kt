/*
 * Keeps one people-card row per user, holding the values as JSON text, the set of changed keys and
 * a cleared flag. Every edit goes through change, which loads the row, applies the block, writes
 * the whole row back (inserting it the first time) and then calls onChanged. takeChanges turns the
 * pending keys into one "up" record and resets the pending state without notifying. Reports can
 * therefore drain changes while app edits still trigger the audience check.
 */
package com.devtodev.analytics.internal.services

import app.people.PeopleBackend
import app.people.ReservedKey
import app.report.Record
import app.report.TrackedRecord
import app.storage.BooleanColumnType
import app.storage.DatabaseHelper
import app.storage.EventValue
import app.storage.NullableStringColumnType
import app.storage.SelectParameter
import app.storage.StringColumnType
import app.storage.TableRepository
import app.values.PeopleValue
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.storage.EventParam
import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's people card in peopleCards: its values (json), the keys changed since the last report
 * and whether it was cleared. The changes go out as one people event with the next report.
 */
class PeopleCardService(
    db: DatabaseHelper,
    private val userService: UserService,
    private val activityService: ActivityService
) : PeopleBackend {
    private val cards = TableRepository(db, "peopleCards", listOf(
        SelectParameter("json", StringColumnType),
        SelectParameter("cleared", BooleanColumnType),
        SelectParameter("changedKeys", NullableStringColumnType),
    ))
    private val userFilter get() = listOf(idParam("userId", userService.userRowId))

    private class Card(var values: JSONObject, val changed: MutableSet<String>, var cleared: Boolean)

    /**
     * A missing row gives an empty card, and a null changedKeys cell is read as an empty list.
     */
    private fun load(): Card = cards.select(userFilter).firstOrNull()?.let { row ->
        val changed = JSONArray(row.value("changedKeys") as String? ?: "[]")
        Card(JSONObject(row.value("json") as String), MutableList(changed.length()) { changed.getString(it) }.toMutableSet(), row.value("cleared") as Boolean)
    } ?: Card(JSONObject(), mutableSetOf(), false)

    /** Told after the app changed the card (the A/B audience is checked again). */
    var onChanged: (() -> Unit)? = null

    /**
     * The card is rebuilt from the table on every call, so no in-memory copy can go stale; updated
     * is true while keys or a clear are pending.
     */
    private fun change(notify: Boolean = true, block: (Card) -> Unit) {
        val card = load().also(block)
        val row = listOf(
            EventParam("json", EventValue.StringValue(card.values.text())),
            EventParam("changedKeys", EventValue.StringValue(JSONArray(card.changed).toString())),
            EventParam("cleared", EventValue.BooleanValue(card.cleared)),
            EventParam("updated", EventValue.BooleanValue(card.changed.isNotEmpty() || card.cleared)),
        )
        // An update that touches 0 rows means the user has no card yet, so the row is inserted
        // together with the userId column.
        if (cards.update(row, userFilter) == 0) cards.insert(userFilter + row)
        if (notify) onChanged?.invoke()
    }

    /** The values as JSON text; a whole double keeps its ".0" (org.json drops it), so it is read back as a double. */
    private fun JSONObject.text() = keys().asSequence().joinToString(",", "{", "}") { key ->
        JSONObject.quote(key) + ":" + get(key).let { if (it is String) JSONObject.quote(it) else it.toString() }
    }

    /**
     * Unwraps the sealed PeopleValue into the raw value org.json stores.
     */
    private fun PeopleValue.plain(): Any = when (this) {
        is PeopleValue.StringValue -> value
        is PeopleValue.LongValue -> value
        is PeopleValue.DoubleValue -> value
        is PeopleValue.BooleanValue -> value
    }

    override fun setValue(key: String, value: PeopleValue) = change {
        it.values.put(key, value.plain())
        it.changed.add(key)
    }

    /** Adds [value] to the number under [key]; a key without a number keeps its value. */
    override fun increment(key: String, value: PeopleValue) = change { card ->
        val current = card.values.opt(key)
        // A missing key counts as zero. A non-number value is left as it is and the key is not
        // marked changed, though change still writes the row and notifies.
        if (current != null && current !is Number) {
            Logger.error("In the increment method an error has occurred: the value of [$key] is not a number")
            return@change
        }
        val added = value.plain() as Number
        // The result stays a Long only when both sides are integral. For example, 5L + 3L gives
        // 8L, a stored 5.0 plus 3L gives 8.0, and adding any double gives a double.
        card.values.put(key, if (added is Long && current !is Double) ((current as Number?)?.toLong() ?: 0L) + added
            else ((current as Number?)?.toDouble() ?: 0.0) + added.toDouble())
        card.changed.add(key)
    }

    /**
     * Int and Long map to LongValue and other numbers to DoubleValue; a missing key or JSON null
     * gives null.
     */
    override fun getValue(key: String, completionHandler: (PeopleValue?) -> Unit) =
        completionHandler(when (val value = load().values.opt(key)) {
            is String -> PeopleValue.StringValue(value)
            is Boolean -> PeopleValue.BooleanValue(value)
            is Int, is Long -> PeopleValue.LongValue((value as Number).toLong())
            is Number -> PeopleValue.DoubleValue(value.toDouble())
            else -> null
        })

    override fun unset(keys: List<String>) = change { card ->
        keys.forEach { card.values.remove(it) }
        card.changed.addAll(keys)
    }

    /**
     * Pending keys are dropped because the cleared flag goes out in their place.
     */
    override fun clearUser() = change { card ->
        card.values = JSONObject()
        card.changed.clear()
        card.cleared = true
    }

    /** The card's values for the audience check, with the reserved keys or without. */
    fun getParameters(withReserved: Boolean): Map<String, Any> = load().values.let { json ->
        json.keys().asSequence()
            .filter { key -> withReserved || ReservedKey.values().none { it.value == key } }
            .associateWith { json.get(it) }
    }

    /** The changes since the last report as one people event ("up"), or null without any. */
    fun takeChanges(): Record? {
        val card = load()
        if (card.changed.isEmpty() && !card.cleared) return null
        val values = JSONObject()
        // Removed keys go out as JSON null, so an unset reaches the report as an explicit null.
        card.changed.forEach { values.put(it, card.values.opt(it) ?: JSONObject.NULL) }
        val cleared = card.cleared
        // cleared is captured before this reset. notify is false, so draining the changes is not
        // reported to onChanged as an app edit.
        change(notify = false) { it.changed.clear(); it.cleared = false }
        return TrackedRecord("up", System.currentTimeMillis(), userService.getUserLevel(), activityService.sessionId,
            mapOf("values" to values, "cleared" to cleared.takeIf { it }))
    }
}
