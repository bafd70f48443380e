/*
 * Reads and writes one SQLite table. Writes turn EventParam lists into ContentValues. Reads query
 * the given columns ordered by _id and turn each row into SelectRecords through SelectSupport. The
 * where clause and its arguments come from one helper, selection, shared by select, update and
 * delete. An empty filter produces no where clause, so the call covers every row of the table.
 */
package app.storage

import android.content.ContentValues
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.storage.EventParam

/** Reads and writes the rows of one table of [DatabaseHelper] as lists of [EventParam]. */
class TableRepository(
    private val helper: DatabaseHelper,
    val table: String,
    private val columns: List<SelectParameter>
) {

    /**
     * Returns the new row id, or -1 when SQLite reports an insert error.
     */
    fun insert(row: List<EventParam>): Long =
        helper.writableDatabase.insert(table, null, ContentValues().putParams(row))

    /**
     * With the default empty filter, every row is returned.
     */
    fun select(filter: List<EventParam> = emptyList(), operator: FilterOperator = FilterOperator.JEST_ONE): List<SelectRecords> {
        val (selection, args) = selection(filter, operator)
        val rows = mutableListOf<SelectRecords>()
        // Rows come back in _id order, so the table must have an _id column; use closes the cursor
        // even if reading a row throws.
        helper.readableDatabase.query(table, columns.map { it.columnName }.toTypedArray(), selection, args, null, null, "_id").use { cursor ->
            while (cursor.moveToNext()) rows.add(SelectRecords(SelectSupport.readParams(cursor, columns)))
        }
        return rows
    }

    /**
     * Returns the number of rows changed. An empty filter updates the whole table.
     */
    fun update(values: List<EventParam>, filter: List<EventParam>, operator: FilterOperator = FilterOperator.JEST_ONE): Int {
        val (selection, args) = selection(filter, operator)
        return helper.writableDatabase.update(table, ContentValues().putParams(values), selection, args)
    }

    /** Deletes the rows that [filter] matches; [entries] are the records they stand for. */
    fun delete(entries: List<Any>, filter: List<EventParam>, operator: FilterOperator): Int {
        val (selection, args) = selection(filter, operator)
        // entries only feed the log count; the rows removed are decided by filter alone.
        val count = helper.writableDatabase.delete(table, selection, args)
        Logger.debug("[Database Module] $table: $count rows deleted for ${entries.size} entries")
        return count
    }

    private fun selection(filter: List<EventParam>, operator: FilterOperator): Pair<String?, Array<String?>?> {
        // Null selection and null args tell SQLite to apply no condition.
        if (filter.isEmpty()) return null to null
        val builder = StringBuilder()
        val args = mutableListOf<String?>()
        // Each param appends its own condition and arguments to the same builder and list, joined
        // according to operator.
        filter.forEach { SelectSupport.appendSelection(it, builder, args, operator) }
        return builder.toString() to args.toTypedArray()
    }
}
