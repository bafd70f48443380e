/*
 * The sealed root of the State hierarchy, so its subclasses must live in this package and module.
 */
package backend

sealed class State
