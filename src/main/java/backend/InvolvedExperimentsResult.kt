/*
 * Mutable BackendResultBase holding the involved experiments, initially an empty list.
 */
package backend

internal class InvolvedExperimentsResult : BackendResultBase() {
  var experiments: List<InvolvedExperiment> = emptyList()
}
