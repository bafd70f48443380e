/*
 * Experiment id and group pair; equality compares both fields.
 */
package backend

internal data class InvolvedExperiment(val id: Long, val group: String)
