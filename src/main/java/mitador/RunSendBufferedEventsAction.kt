/*
 * Hands a SendBufferedEventsAction for the same owner to QueueManager.runIncoming.
 */
package mitador

import com.devtodev.analytics.internal.queue.QueueManager

internal class RunSendBufferedEventsAction(private val owner: AnalyticsCore) : Function0<Unit> {
    override operator fun invoke() {
        QueueManager.runIncoming(SendBufferedEventsAction(owner))
    }
}
