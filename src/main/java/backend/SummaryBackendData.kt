/*
 * Pairs backend identifiers with user data as one BackendResult.
 */
package backend

internal data class SummaryBackendData(val userIdentifications: UserIdentifications, val userData: UserData) : BackendResult()
