package mitador

/** Passes the current level to the callback, or 0 while the SDK is not initialized. */
internal class CurrentLevelAction(
    private val facade: AnalyticsFacade,
    private val levelCallback: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val sink = facade.sink
        if (sink == null) {
            // The callback still receives 0, and it receives it before the error is logged.
            levelCallback(0)
            facade.logNotInitialized("getCurrentLevel")
        } else {
            sink.getCurrentLevel(levelCallback)
        }
    }
}
