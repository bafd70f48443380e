package mitador

/** Starts activity on the current sink, if there is one. */
internal class StartActivityAction(private val facade: AnalyticsFacade) : () -> Unit {
    override fun invoke() {
        // A null sink is skipped without logging, unlike the tracking actions.
        facade.sink?.startActivity()
    }
}
