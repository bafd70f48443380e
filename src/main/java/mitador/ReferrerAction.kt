/*
 * Tracks referrer properties keyed by DTDReferralProperty. With no sink it logs and returns;
 * otherwise it validates the map and forwards the validated result unless the exclusion check
 * rejects it.
 */
package mitador

import com.devtodev.analytics.external.analytics.DTDReferralProperty
import com.devtodev.analytics.internal.validator.Validator
import com.devtodev.analytics.internal.validator.ValidatorRules

/** Validates and tracks referrer properties on the current sink. */
internal class ReferrerAction(
    private val facade: AnalyticsFacade,
    private val referrerProperties: Map<DTDReferralProperty, String>,
) : () -> Unit {
    override fun invoke() {
        val sink = facade.sink
        if (sink == null) {
            facade.logNotInitialized("referrer")
            return
        }
        // Null from validation stops the call.
        val data = ValidatorRules.validateReferrer(referrerProperties) ?: return
        if (Validator.isExcluded("rf", null)) return
        sink.trackReferrer(data)
    }
}
