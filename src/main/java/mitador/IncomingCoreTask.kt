package mitador

/** Starts the currency-accrual timer of the core. */
internal class IncomingCoreTask(private val core: AnalyticsCore) : () -> Unit {
    override fun invoke(): Unit = TODO("core issue")
}
