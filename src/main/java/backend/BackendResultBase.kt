/*
 * Public abstract base type for backend results; it declares no members.
 */
package backend

abstract class BackendResultBase
