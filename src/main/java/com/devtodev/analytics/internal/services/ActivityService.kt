package com.devtodev.analytics.internal.services

/** The app's activity: whether it is in the foreground, and its session. */
class ActivityService(private val userService: UserService, private val projectService: ProjectService) {
    private var active = false

    /** The current (or last) session's id: the time it began. */
    val sessionId: Long? get() = userService.sessionId

    /** A session that runs now: the app is in the foreground. */
    val isValidSession: Boolean get() = active && sessionId != null

    fun isActive(): Boolean = active

    /**
     * The app came to the foreground: a new session begins when there is none, or when the app
     * stayed in the background longer than the configured session timeout.
     */
    fun foreground() {
        val now = System.currentTimeMillis()
        val idle = now - (userService.lastBackgroundTime ?: 0)
        if (sessionId == null || idle > projectService.configuration.sessionTimeout * 1000) {
            userService.sessionId = now
        }
        active = true
    }

    /** The app went to the background: ends activity and keeps the time for the session timeout. */
    fun updateLastBackgroundTime() {
        active = false
        userService.lastBackgroundTime = System.currentTimeMillis()
    }
}
