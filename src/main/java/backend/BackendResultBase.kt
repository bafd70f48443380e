package backend

/**
 * Separate base from BackendResult, used for error and experiment responses.
 */
internal abstract class BackendResultBase
