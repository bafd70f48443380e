package com.devtodev.analytics.internal.services

import app.storage.DatabaseHelper
import experiments.ExperimentMarker

class InvolvedExperimentsService(db: DatabaseHelper, projectService: ProjectService, userService: UserService) {
    val isMarkedExperimentFound: Boolean get() = TODO("A/B issue")
    fun cacheExperimentMarker(marker: ExperimentMarker): Unit = TODO("A/B issue")
    fun getCacheExperimentMarker(): ExperimentMarker? = TODO("A/B issue")
    fun tryLoadExperimentMarker(): ExperimentMarker? = TODO("A/B issue")
    fun clearExperimentMarker(): Unit = TODO("A/B issue")
    fun isActiveExperimentStarted(): Boolean = TODO("A/B issue")
    fun startActiveExperiment(): Unit = TODO("A/B issue")
    fun activateExperimentMarker(): Unit = TODO("A/B issue")
}
