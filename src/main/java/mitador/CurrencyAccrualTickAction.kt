/*
 * Timer callback that logs a debug line and then lets the core handle the currency accrual tick.
 */
package mitador

import com.devtodev.analytics.internal.logger.Logger

/** Currency accrual timer tick → [AnalyticsCore.onCurrencyAccrualTimerTick]. */
internal class CurrencyAccrualTickAction(private val core: AnalyticsCore) : () -> Unit {
    override fun invoke() {
        Logger.debug("Currency accrual timer tick")
        core.onCurrencyAccrualTimerTick()
    }
}
