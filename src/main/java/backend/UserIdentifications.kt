/*
 * Nullable backend identifiers carried as a BackendResult; toString lists only the identifiers
 * that are set.
 */
package backend

/**
 * User identifiers received from the backend.
 */
internal data class UserIdentifications(val devtodevId: Long? = null, val crossPlatformDevtodevId: Long? = null, val devtodevIdTimestamp: Long? = null) : BackendResult() {

    /**
     * If all three fields are null, the buffer stays empty and the text becomes "Empty failed".
     */
    override fun toString(): String = StringBuffer().apply {
        devtodevId?.also { append("\tdevtodevId: $it\n") }
        crossPlatformDevtodevId?.also { append("\tcrossPlatformDevtodevId: $it\n") }
        devtodevIdTimestamp?.also { append("\tdevtodevIdTimestamp: $it\n") }
    }.toString().ifEmpty { "Empty failed" }
}
