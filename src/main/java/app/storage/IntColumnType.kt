/*
 * Marker telling readParams to read the column with getInt into an IntValue.
 */
package app.storage

object IntColumnType : ColumnType()
