package experiments

/** The experiments an offer was asked for. */
data class SuitableExperimentsInfo(val ids: List<Long>)
