/*
 * Wraps the balance map in a ParamsMap, validates it and tracks it on the facade's sink, or only
 * logs while the SDK is not initialized.
 */
package mitador

import com.devtodev.analytics.internal.validator.Validator
import com.devtodev.analytics.internal.validator.ValidatorRules
import params.ParamsMap

/** Validates and tracks the current currency balance on the current sink. */
internal class CurrentBalanceAction(
    private val facade: AnalyticsFacade,
    private val balances: Map<String, Long>,
) : () -> Unit {
    override fun invoke() {
        val sink = facade.sink
        if (sink == null) {
            facade.logNotInitialized("currentBalance")
            return
        }
        val params = ParamsMap(balances)
        val data = ValidatorRules.validateCurrentBalance(params)
        // Exclusion is checked before the null test on the validation result, and either one skips
        // tracking.
        if (Validator.isExcluded("cb", null) || data == null) return
        sink.trackCurrentBalance(data)
    }
}
