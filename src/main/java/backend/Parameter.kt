/*
 * A mutable pair of a key and a map whose values may be null.
 */
package backend

data class Parameter(
    var key: String,
    var values: Map<String, Any?>
)
