package mitador

/** Stops activity on the current sink, if there is one. */
internal class StopActivityAction(private val facade: AnalyticsFacade) : () -> Unit {
    override fun invoke() {
        // A null sink is skipped without logging, unlike the tracking actions.
        facade.sink?.stopActivity()
    }
}
