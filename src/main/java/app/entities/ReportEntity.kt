package app.entities

/** One stored report: a package of events waiting to be sent, kept once by its uuid. */
data class ReportEntity(val id: Long, val packagesJson: String, val uuid: String)
