package backend

/**
 * Backend user data error.
 *
 * @property response response code.
 * @property message error message, or `null` if none.
 */
internal data class BackendUserDataError(val response: Int, val message: String?) : BackendResult() {
    /**
     * The printed name differs from the class name.
     */
    override fun toString(): String = "BackendUserDataErrorWithResponse(response=$response, message=$message)"
}
