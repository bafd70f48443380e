/*
 * Runs as a no-argument function that tracks a currency accrual. With no sink it logs and returns.
 * Otherwise it validates the name, amount and source, checks exclusion by source, and hands the
 * result to the sink.
 */
package mitador

import com.devtodev.analytics.external.analytics.DTDAccrualType
import com.devtodev.analytics.internal.validator.Validator
import com.devtodev.analytics.internal.validator.ValidatorRules

/** Validates and tracks a currency accrual on the current sink. */
internal class CurrencyAccrualAction(
    private val facade: AnalyticsFacade,
    private val currencyName: String,
    private val amount: Int,
    private val source: String,
    private val accrualType: DTDAccrualType,
) : () -> Unit {
    override fun invoke() {
        val sink = facade.sink
        if (sink == null) {
            facade.logNotInitialized("currencyAccrual")
            return
        }
        // The tracked amount is this widened value, not one taken from the validation result.
        val currencyAmount = amount.toLong()
        val data = ValidatorRules.validateCurrencyAccrual(currencyName, currencyAmount, source) ?: return
        if (Validator.isExcluded("ca", source)) return
        sink.trackCurrencyAccrual(data.currencyName, currencyAmount, data.source, accrualType)
    }
}
