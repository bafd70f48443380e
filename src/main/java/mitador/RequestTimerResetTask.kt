package mitador

/** Resets the request timer if tracking is available and the session is active. */
internal class RequestTimerResetTask(private val core: AnalyticsCore) : () -> Unit {
    override fun invoke() {
        // Both conditions must hold, or the timer is left untouched.
        if (core.projectService.trackingAvailable && core.activityService.isActive()) {
            core.requestTimer.resetRequestTimer()
        }
    }
}
