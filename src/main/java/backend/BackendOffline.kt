/*
 * Stateless singleton BackendResult; one shared instance, so compare by identity.
 */
package backend

internal object BackendOffline : BackendResult()
