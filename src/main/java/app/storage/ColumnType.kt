/*
 * Sealed root of the column markers, so readParams' when over them covers every kind.
 */
package app.storage

sealed class ColumnType
