package experiments

/** An experiment the user is in, with the group the server gave. */
data class ExperimentMarker(val id: Long, val group: String)
