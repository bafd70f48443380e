package providers

/** Which of the asked experiments no longer run. */
data class ExperimentsData(val inactive: List<Long>)
