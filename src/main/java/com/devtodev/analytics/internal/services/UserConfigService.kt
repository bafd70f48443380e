package com.devtodev.analytics.internal.services

import app.storage.DatabaseHelper
import experiments.ExperimentMarker

class UserConfigService(db: DatabaseHelper, projectService: ProjectService, userService: UserService) {
    fun getUserConfig(): Map<String, Any>? = TODO("A/B issue")
    fun toRemoteConfigParameters(marker: ExperimentMarker): Boolean = TODO("A/B issue")
    fun clearRemoteConfigParameters(): Unit = TODO("A/B issue")
}
