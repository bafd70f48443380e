/*
 * Holds two TimeoutTask timers whose durations come from the current configuration. Each
 * TimeoutTask keeps at most one scheduled block. A token identity check makes a run that was
 * replaced or stopped, but escaped the cancel, do nothing.
 */
package com.devtodev.analytics.internal.services

import com.devtodev.analytics.internal.queue.QueueManager
import java.util.concurrent.Future

/** The A/B timeouts: waiting for the config, and for the offer's activation. */
class TaskService(projectService: ProjectService) {
    /**
     * The lambdas read the configuration on each launch, so a new config changes later timeouts.
     */
    val configTask = TimeoutTask { projectService.configuration.configHoldUpTime }
    val activationTask = TimeoutTask { projectService.configuration.activationHoldUpTime }
}

/** Runs a block on the incoming queue once [holdUpTime] seconds pass, unless stopped first. */
class TimeoutTask(private val time: () -> Double) {
    private var pending: Future<*>? = null
    private var token: Any? = null

    val holdUpTime: Double get() = time()

    /** True from launchTask until the block runs or stopTask. */
    val isTimeoutValid: Boolean get() = token != null

    fun launchTask(block: () -> Unit) {
        stopTask()
        val launched = Any()
        token = launched
        // Seconds become milliseconds, e.g. 2.5 gives 2500.
        pending = QueueManager.schedule((holdUpTime * 1000).toLong()) {
            if (token === launched) {
                token = null
                pending = null
                block()
            }
        }
    }

    fun stopTask() {
        token = null
        pending?.cancel(false)
        pending = null
    }
}
