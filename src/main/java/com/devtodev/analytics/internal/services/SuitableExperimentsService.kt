package com.devtodev.analytics.internal.services

import app.report.Record
import app.storage.DatabaseHelper
import experiments.AudienceRequest

class SuitableExperimentsService(db: DatabaseHelper, projectService: ProjectService, userService: UserService) {
    fun searchSuitableExperiments(event: Record?): List<Long> = TODO("A/B issue")
    fun addSuitableExperiments(ids: List<Long>): Unit = TODO("A/B issue")
    fun getSuitableExperiments(): List<Long> = TODO("A/B issue")
    fun markAsProcessed(ids: List<Long>): Unit = TODO("A/B issue")
    fun removeAudienceCheckMarks(): Unit = TODO("A/B issue")
    fun updateActiveAudienceState(request: AudienceRequest): Unit = TODO("A/B issue")
}
