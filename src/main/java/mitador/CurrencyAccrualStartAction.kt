package mitador

import com.devtodev.analytics.internal.queue.QueueManager

/** Schedules a currency accrual timer tick on the incoming thread. */
internal class CurrencyAccrualStartAction(private val core: AnalyticsCore) : () -> Unit {
    /**
     * Queues a single tick. The tick itself runs later on the incoming queue.
     */
    override fun invoke() = QueueManager.runIncoming(CurrencyAccrualTickAction(core))
}
