/*
 * Sealed result of sendReport with exactly two stateless singleton cases.
 */
package backend

/**
 * Result of [BackendApi.sendReport].
 */
internal sealed class BackendOutcome {
    object EmptyOutcome : BackendOutcome()

    object NoResponseOutcome : BackendOutcome()
}
