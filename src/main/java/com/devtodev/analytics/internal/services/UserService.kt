package com.devtodev.analytics.internal.services

import app.storage.DatabaseHelper

class UserService(db: DatabaseHelper, projectService: ProjectService) {
    fun getUserLevel(): Int = TODO("core issue")
}
