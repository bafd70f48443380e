/*
 * Marker telling readParams to read the column with getLong into a LongValue.
 */
package app.storage

object LongColumnType : ColumnType()
