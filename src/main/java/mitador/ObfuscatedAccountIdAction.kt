package mitador

/** Passes the obfuscated account id to the callback, or an empty string while the SDK is not initialized. */
internal class ObfuscatedAccountIdAction(
    private val facade: AnalyticsFacade,
    private val accountIdCallback: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val sink = facade.sink
        if (sink == null) {
            // The callback still receives an empty string, so callers waiting on it always get an
            // answer.
            accountIdCallback("")
            facade.logNotInitialized("getObfuscatedAccountId")
        } else {
            sink.getObfuscatedAccountId(accountIdCallback)
        }
    }
}
