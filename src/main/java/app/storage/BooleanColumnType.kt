/*
 * Marker telling readParams to read an integer column as a boolean.
 */
package app.storage

object BooleanColumnType : ColumnType()
