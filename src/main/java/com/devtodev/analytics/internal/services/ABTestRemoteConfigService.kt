package com.devtodev.analytics.internal.services

import app.storage.DatabaseHelper
import backend.Batch
import backend.UserProperties
import batch.BatchItem

class ABTestRemoteConfigService(db: DatabaseHelper, projectService: ProjectService, userService: UserService) {
    val abTestsProjectVersion: Long? get() = TODO("A/B issue")
    fun getUserProperties(): UserProperties? = TODO("A/B issue")
    fun applyRemoteConfig(config: Batch): Unit = TODO("A/B issue")
    fun applyExperiments(items: List<BatchItem>): Unit = TODO("A/B issue")
    fun deleteExpiredExperiments(): Unit = TODO("A/B issue")
    fun deleteInactiveExperimentsState(ids: List<Long>): Unit = TODO("A/B issue")
    fun markAsRefused(ids: List<Long>): Unit = TODO("A/B issue")
}
