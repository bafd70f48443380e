/*
 * Keeps one repeating timer on the shared core: each invoke cancels any pending timer before it
 * schedules the next, with the seconds setting multiplied by 1000 for milliseconds.
 */
package mitador

import com.devtodev.analytics.internal.queue.QueueManager

/**
 * Starts the currency-accrual timer of the core: every currencyAccrualTimeout seconds of the
 * configuration a tick runs CurrencyAccrualStartAction, and the timer goes on while the app is active.
 */
internal class IncomingCoreTask(private val core: AnalyticsCore) : () -> Unit {
    override fun invoke() {
        core.currencyTimer?.cancel(false)
        core.currencyTimer = QueueManager.schedule(core.projectService.configuration.currencyAccrualTimeout * 1000) {
            CurrencyAccrualStartAction(core)()
            // this() reruns invoke, which arms the next tick.
            if (core.activityService.isActive()) this()
        }
    }
}
