package com.devtodev.analytics.internal.services

import app.report.Record
import app.storage.DatabaseHelper

class EventsService(db: DatabaseHelper, userService: UserService) {
    fun addEvent(record: Record): Unit = TODO("core issue")
}
