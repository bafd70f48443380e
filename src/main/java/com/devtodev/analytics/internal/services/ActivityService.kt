package com.devtodev.analytics.internal.services

class ActivityService(userService: UserService, projectService: ProjectService) {
    val sessionId: Long? get() = TODO("core issue")
    val isValidSession: Boolean get() = TODO("core issue")
    fun isActive(): Boolean = TODO("core issue")
    fun updateLastBackgroundTime(): Unit = TODO("core issue")
}
