package backend

/**
 * Backend requests a delayed retry.
 *
 * @property retryAfter time to wait before retrying.
 */
internal data class BackendUserDataRetry(val retryAfter: Long) : BackendResult()
