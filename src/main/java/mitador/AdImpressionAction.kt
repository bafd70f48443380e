/*
 * Runs as a no-argument function that tracks an ad impression. It reads the facade's sink once,
 * and logs and stops when none is set. Otherwise it validates the four impression fields and
 * forwards the result.
 */
package mitador

import com.devtodev.analytics.internal.validator.Validator
import com.devtodev.analytics.internal.validator.ValidatorRules

/** Validates and tracks an ad impression on the current sink. */
internal class AdImpressionAction(
    private val facade: AnalyticsFacade,
    private val sourceType: String,
    private val revenue: Double,
    private val currency: String,
    private val adNetworkIdentifier: String?,
) : () -> Unit {
    override fun invoke() {
        val sink = facade.sink
        if (sink == null) {
            facade.logNotInitialized("adImpression")
            return
        }
        // A null validation result ends the call without tracking.
        val data = ValidatorRules.validateAdImpression(
            sourceType, revenue, currency, adNetworkIdentifier,
        ) ?: return
        if (Validator.isExcluded("adrv", null)) return
        sink.trackAdImpression(data)
    }
}
