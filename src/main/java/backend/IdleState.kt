/*
 * A result type whose constructor is private, so the companion instance is the only one.
 */
package backend

class IdleState private constructor() : BackendResultBase() {
    companion object {
        val instance = IdleState()
    }
}
