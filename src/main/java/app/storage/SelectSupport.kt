/*
 * Translates between cursor rows and lists of EventParam for the storage queries. readParams
 * decodes the current cursor row column by column, letting each SelectParameter's ColumnType
 * choose the getter. appendSelection and appendClause build a SQLite selection string and its
 * argument list together, one param at a time. The n-th ? placeholder therefore lines up with the
 * n-th argument added.
 */
package app.storage

import android.database.Cursor

import com.devtodev.analytics.internal.storage.EventParam

class SelectSupport {

    companion object Mapper {

        /**
         * Reads only the row the cursor is already on and returns params in the order of columns.
         * getColumnIndex yields -1 for a name missing from the result, so every columnName must be
         * in the query's projection.
         */
        fun readParams(cursor: Cursor, columns: List<SelectParameter>): List<EventParam> {
            val params = mutableListOf<EventParam>()
            // Booleans are stored as integers, so only exactly 1 reads as true; 0 or 2 give false.
            columns.forEach { column ->
                val param: EventParam = when (column.columnType) {
                    is BooleanColumnType -> EventParam(
                        column.columnName,
                        EventValue.BooleanValue(
                            cursor.getInt(cursor.getColumnIndex(column.columnName)) == 1
                        )
                    )
                    is IntColumnType -> EventParam(
                        column.columnName,
                        EventValue.IntValue(cursor.getInt(cursor.getColumnIndex(column.columnName)))
                    )
                    is LongColumnType -> EventParam(
                        column.columnName,
                        EventValue.LongValue(cursor.getLong(cursor.getColumnIndex(column.columnName)))
                    )
                    is StringColumnType -> EventParam(
                        column.columnName,
                        EventValue.StringValue(cursor.getString(cursor.getColumnIndex(column.columnName)))
                    )
                    is NullableLongColumnType -> {
                        // The nullable variants test isNull first, so a SQL NULL stays null rather
                        // than becoming whatever getLong or getString return for NULL.
                        val columnIndex = cursor.getColumnIndex(column.columnName)
                        EventParam(
                            column.columnName,
                            EventValue.NullableLongValue(
                                if (cursor.isNull(columnIndex)) null else {
                                    cursor.getLong(columnIndex)
                                }
                            )
                        )
                    }
                    is NullableStringColumnType -> {
                        val columnIndex = cursor.getColumnIndex(column.columnName)
                        EventParam(
                            column.columnName,
                            EventValue.NullableStringValue(
                                if (cursor.isNull(columnIndex)) null else {
                                    cursor.getString(columnIndex)
                                }
                            )
                        )
                    }
                }
                params.add(param)
            }
            return params
        }

        /**
         * Appends the name and operator symbol, joined to earlier terms with " and ". It adds a
         * string argument only for Int, Long and Double values. Example: level IntValue 3, then
         * sessionId LongValue 7, with JEST_ONE give "level=? and sessionId=?" with args ["3",
         * "7"].
         */
        fun appendClause(selectParam: EventParam, selectionBuilder: StringBuilder, selectionArgs: MutableList<String?>, filterOp: FilterOperator) {
            if (selectionBuilder.isNotEmpty()) {
                selectionBuilder.append(" and ")
            }
            selectionBuilder.append(selectParam.name + filterOp.symbol)
            when (val selectValue = selectParam.value) {
                is EventValue.IntValue -> {
                    selectionArgs.add(selectValue.value.toString())
                }
                is EventValue.LongValue -> {
                    selectionArgs.add(selectValue.value.toString())
                }
                is EventValue.DoubleValue -> {
                    selectionArgs.add(selectValue.value.toString())
                }
                else -> { }
            }
        }

        /**
         * The when is the function's expression body, so the branches that build their clause
         * inline end in Unit. Values of any unlisted type, such as bytes, float or nullable long,
         * add nothing.
         */
        fun appendSelection(param: EventParam, selectionBuilder: StringBuilder, selectionArgsList: MutableList<String?>, filterOp: FilterOperator) = when (val selectValue = param.value) {
            is EventValue.IntValue -> {
                appendClause(param, selectionBuilder, selectionArgsList, filterOp)
            }
            is EventValue.LongValue -> {
                appendClause(param, selectionBuilder, selectionArgsList, filterOp)
            }
            is EventValue.DoubleValue -> {
                appendClause(param, selectionBuilder, selectionArgsList, filterOp)
            }
            is EventValue.BooleanValue -> {
                if (selectionBuilder.isNotEmpty()) {
                    selectionBuilder.append(" and ")
                }
                selectionBuilder.append(param.name + filterOp.symbol)
                // Matches the 1/0 integer form that readParams decodes as a boolean.
                selectionArgsList.add(if (selectValue.value) "1" else "0")
                Unit
            }
            is EventValue.NullableStringValue -> {
                if (selectionBuilder.isNotEmpty()) {
                    selectionBuilder.append(" and ")
                }
                // The first string term in a selection always uses LIKE, whatever filterOp is;
                // later ones use filterOp's symbol once the builder contains LIKE. With no
                // wildcards added, LIKE matches the whole value while ignoring ASCII case, and any
                // % or _ in the value act as wildcards. Example: userId "a", then code "b", with
                // EXCEPT_ONE give "userId LIKE ? and code!=?".
                if (!selectionBuilder.contains("LIKE")) {
                    selectionBuilder.append(param.name + " LIKE ?")
                } else {
                    selectionBuilder.append(param.name + filterOp.symbol)
                }
                selectionArgsList.add(selectValue.value)
                Unit
            }
            is EventValue.StringValue -> {
                if (selectionBuilder.isNotEmpty()) {
                    selectionBuilder.append(" and ")
                }
                if (!selectionBuilder.contains("LIKE")) {
                    selectionBuilder.append(param.name + " LIKE ?")
                } else {
                    selectionBuilder.append(param.name + filterOp.symbol)
                }
                selectionArgsList.add(selectValue.value)
                Unit
            }
            else -> {
                Unit
            }
        }
    }
}
