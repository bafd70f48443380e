package mitador

import com.devtodev.analytics.internal.queue.QueueManager

/** Schedules a request timer reset on the incoming thread. */
internal class RequestTimerResetAction(private val core: AnalyticsCore) : () -> Unit {
    override fun invoke() {
        // This only queues the task. The checks and the reset run later on the incoming queue.
        QueueManager.runIncoming(RequestTimerResetTask(core))
    }
}
