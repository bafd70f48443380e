/*
 * Names one column to read and the ColumnType that decides how readParams decodes it.
 */
package app.storage

data class SelectParameter(
    val columnName: String,
    val columnType: ColumnType
)
