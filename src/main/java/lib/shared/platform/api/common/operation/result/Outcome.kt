/*
 * Lets an operation answer either a value or the Throwable it failed with.
 */
package lib.shared.platform.api.common.operation.result

/** The end of an operation: its value, or the cause it failed with. */
sealed class Outcome<out T> {
    data class Success<T>(val value: T) : Outcome<T>()
    data class Failure(val cause: Throwable) : Outcome<Nothing>()
}
