package app.people

/** Stored action for clearUser(): clears all user data. */
class ClearUserAction(val service: PeopleService) : () -> Unit {
    override fun invoke() {
        // Logs and stops if the backend is still null when the action runs.
        if (!PeopleService.isInitialized(service, "clearUser")) return
        service.backend?.clearUser()
    }
}
