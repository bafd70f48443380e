/*
 * Tracks the end of a progression. With no sink it logs and returns. Otherwise it validates a
 * clone of the caller's parameters, checks exclusion by event name, and passes the validated name
 * and parameters to the sink.
 */
package mitador

import com.devtodev.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.devtodev.analytics.internal.validator.Validator
import com.devtodev.analytics.internal.validator.ValidatorRules

/** Validates a copy of the parameters and tracks a finished progression event on the current sink. */
internal class FinishProgressionAction(
    private val facade: AnalyticsFacade,
    private val progressionParameters: DTDFinishProgressionEventParameters,
    private val eventName: String,
) : () -> Unit {
    override fun invoke() {
        val sink = facade.sink
        if (sink == null) {
            facade.logNotInitialized("finishProgressionEvent")
            return
        }
        // Validation receives the clone rather than the caller's object.
        val cloned = progressionParameters.clone()
        val parameters =
            ValidatorRules.validateFinishProgressionEvent(eventName, cloned) ?: return
        if (Validator.isExcluded("pe", eventName)) return
        sink.trackFinishProgression(parameters.eventName, parameters.parameters)
    }
}
