/*
 * Buffers the active user's tracked events in the events table until a report collects them.
 * addEvent stores each record's code and JSON under the current userRowId, count tells how many
 * are waiting, and take reads them and passes the rows it read to delete. The user filter is
 * rebuilt on every call, so changing the active user changes which buffer these methods see.
 */
package com.devtodev.analytics.internal.services

import app.report.Record
import app.storage.DatabaseHelper
import app.storage.EventValue
import app.storage.FilterOperator
import app.storage.SelectParameter
import app.storage.StringColumnType
import app.storage.TableRepository
import com.devtodev.analytics.internal.storage.EventParam

/** The buffer of tracked events of the active user, waiting to go into a report. */
class EventsService(db: DatabaseHelper, private val userService: UserService) {
    private val events = TableRepository(db, "events", listOf(SelectParameter("eventJson", StringColumnType)))
    private val userFilter get() = listOf(idParam("userId", userService.userRowId))

    fun addEvent(record: Record) {
        events.insert(userFilter + listOf(
            EventParam("code", EventValue.StringValue(record.code)),
            EventParam("eventJson", EventValue.StringValue(record.getJson())),
        ))
    }

    fun count(): Int = events.select(userFilter).size

    /** Takes the buffered events' JSON, oldest first, out of the buffer. */
    fun take(): List<String> {
        val rows = events.select(userFilter)
        // Deleting only when rows were found avoids a delete call with an empty row list.
        if (rows.isNotEmpty()) events.delete(rows, userFilter, FilterOperator.JEST_ONE)
        return rows.map { it.value("eventJson") as String }
    }
}
