package mitador

/**
 * Updates the "last background time" marker on the activity service.
 */
internal class UpdateLastBackgroundTimeAction(private val owner: AnalyticsCore) : Function0<Unit> {
    /**
     * Reaches the activity service through the services factory each time it runs.
     */
    override operator fun invoke() {
        owner.servicesFactory.activityService.updateLastBackgroundTime()
    }
}
