/*
 * Marker telling readParams to read a text column, keeping SQL NULL as null.
 */
package app.storage

object NullableStringColumnType : ColumnType()
