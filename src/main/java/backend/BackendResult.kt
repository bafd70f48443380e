package backend

/**
 * Result of [BackendApi.getUserDataResponse] call.
 */
internal abstract class BackendResult
