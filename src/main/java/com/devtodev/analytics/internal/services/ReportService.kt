package com.devtodev.analytics.internal.services

import app.storage.DatabaseHelper
import app.storage.TableRepository
import backend.BackendApi

class ReportService internal constructor(db: DatabaseHelper, backend: BackendApi, eventsService: EventsService, projectService: ProjectService, userService: UserService) {
    val c: TableRepository = TODO("core issue")
    var h: Boolean = false
    var i: Boolean = false
    fun sendBufferedEvents(): Unit = TODO("core issue")
    fun a(): Unit = TODO("core issue")
}
