/*
 * A State for failure; its constructor is private, so the companion instance is the only one.
 */
package backend

class FailedState private constructor() : State() {
    companion object {
        val instance = FailedState()
    }
}
