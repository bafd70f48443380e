/*
 * Operators appended directly after a column name, each carrying its own ? placeholder.
 */
package app.storage

enum class FilterOperator(val symbol: String) {
    JEST_ONE("=?"),
    EXCEPT_ONE("!=?")
}
