/*
 * Turns sending off on the owner, then has its report service send the buffered events.
 */
package mitador

internal class SendBufferedEventsAction(private val owner: AnalyticsCore) : Function0<Unit> {
    override operator fun invoke() {
        owner.setSendingEnabled(enabled = false)
        owner.reportService.sendBufferedEvents()
    }
}
