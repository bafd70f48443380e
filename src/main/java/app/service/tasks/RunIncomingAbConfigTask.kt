/*
 * Task that requests the A/B config through the incoming queue.
 */
package app.service.tasks

import com.devtodev.analytics.internal.queue.QueueManager
import com.devtodev.analytics.internal.services.ConfigService

internal class RunIncomingAbConfigTask(private val service: ConfigService) : (() -> Unit) {
    override fun invoke() {
        // receiveABConfig is not called directly here but inside the block handed to
        // QueueManager.runIncoming.
        QueueManager.runIncoming {
            service.receiveABConfig()
        }
    }
}
