/*
 * Gives tests a blocking barrier on the SDK's incoming and network queues, called after facade
 * calls so assertions see finished work.
 */
package testutil

import com.devtodev.analytics.internal.queue.QueueManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Waits until the SDK's queues have run what was posted to them, by posting a latch task. */
object Queues {
    private fun await(post: (() -> Unit) -> Unit) {
        val latch = CountDownLatch(1)
        post { latch.countDown() }
        // check throws IllegalStateException after 20 s, so a stuck queue fails the test instead
        // of hanging it.
        check(latch.await(20, TimeUnit.SECONDS)) { "queue did not drain" }
    }

    /** Incoming, network, incoming: a task that hands work on to the next queue is followed. */
    fun drain(rounds: Int = 3) = repeat(rounds) {
        await(QueueManager::runIncoming)
        await(QueueManager::runNetwork)
        await(QueueManager::runIncoming)
    }
}
