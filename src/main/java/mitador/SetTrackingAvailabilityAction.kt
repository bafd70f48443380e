/*
 * Passes the tracking flag to the facade's sink, or logs a not-initialized message if there is no
 * sink.
 */
package mitador

internal class SetTrackingAvailabilityAction(
    private val owner: AnalyticsFacade,
    private val enabled: Boolean,
) : Function0<Unit> {
    override operator fun invoke() {
        val sink = owner.sink ?: return owner.logNotInitialized("setTrackingAvailability")
        sink.setTrackingEnabled(enabled)
    }
}
