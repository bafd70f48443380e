package com.devtodev.analytics.internal.queue

import com.devtodev.analytics.internal.logger.Logger
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * The SDK's threads: "incoming" runs tasks in order and owns all SDK state, "network" runs the
 * blocking backend calls, and a timer thread hands scheduled tasks to the incoming queue.
 */
object QueueManager {
    private val incoming = Executors.newSingleThreadExecutor { Thread(it, "sdk-incoming").apply { isDaemon = true } }
    private val network = Executors.newSingleThreadExecutor { Thread(it, "sdk-network").apply { isDaemon = true } }
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "sdk-timer").apply { isDaemon = true } }

    fun runIncoming(task: () -> Unit) {
        incoming.execute { guarded(task) }
    }

    fun runNetwork(task: () -> Unit) {
        network.execute { guarded(task) }
    }

    /** Runs [task] on the incoming queue after [delayMillis]; cancel the answer to drop it. */
    fun schedule(delayMillis: Long, task: () -> Unit): Future<*> =
        timer.schedule({ runIncoming(task) }, delayMillis, TimeUnit.MILLISECONDS)

    private fun guarded(task: () -> Unit) {
        try {
            task()
        } catch (e: Throwable) {
            Logger.error("A queued task failed: ${e.message}", e)
        }
    }
}
