package mitador

/** Enables sending on the core, then sends its buffered events. */
internal class EnableSendAction(private val core: AnalyticsCore) : () -> Unit {
    override fun invoke() {
        // Sending is enabled before the buffered events are sent, so the flush runs with sending
        // on.
        core.setSendingEnabled(true)
        core.sendBufferedEvents()
    }
}
