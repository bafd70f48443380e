/*
 * Tracks a custom event from its name and the parameter map inside the parameters object. It
 * validates them and checks exclusion by event name first, and with no sink it only logs.
 */
package mitador

import com.devtodev.analytics.external.analytics.DTDCustomEventParameters
import com.devtodev.analytics.internal.validator.Validator
import com.devtodev.analytics.internal.validator.ValidatorRules

/** Validates and tracks a custom event on the current sink. */
internal class CustomEventAction(
    private val facade: AnalyticsFacade,
    private val eventName: String,
    private val eventParameters: DTDCustomEventParameters,
) : () -> Unit {
    override fun invoke() {
        val sink = facade.sink
        if (sink == null) {
            facade.logNotInitialized("customEvent")
            return
        }
        val data = ValidatorRules.validateCustomEvent(eventName, eventParameters.params) ?: return
        if (Validator.isExcluded("ce", eventName)) return
        // The name and params come from the validation result, not the inputs.
        sink.trackCustomEvent(data.name, data.params)
    }
}
