package mitador

import com.devtodev.analytics.internal.queue.QueueManager

/** Runs an [IncomingCoreTask] for the core on the incoming thread. */
internal class StartCurrencyTimerAction(private val core: AnalyticsCore) : () -> Unit {
    /**
     * Returns once the task is queued. IncomingCoreTask runs later on the incoming queue.
     */
    override fun invoke() = QueueManager.runIncoming(IncomingCoreTask(core))
}
