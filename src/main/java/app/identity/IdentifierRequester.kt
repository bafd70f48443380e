/*
 * Has one method, request, with no arguments and no result.
 */
package app.identity

/** Asks the server again for the user's identifiers. */
interface IdentifierRequester {
    fun request()
}
