/*
 * Marker telling readParams to read the column with getString into a StringValue.
 */
package app.storage

object StringColumnType : ColumnType()
