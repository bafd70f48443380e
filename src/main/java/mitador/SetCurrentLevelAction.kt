/*
 * Validates a level and passes it to the facade's sink; if the level fails validation, the call is
 * canceled with a notice.
 */
package mitador

import com.devtodev.analytics.internal.validator.Validator
import com.devtodev.analytics.internal.validator.ValidatorRules

internal class SetCurrentLevelAction(
    private val owner: AnalyticsFacade,
    private val level: Int,
) : Function0<Unit> {
    override operator fun invoke() {
        // A missing sink means the SDK is not initialized, so the action logs that and stops.
        val sink = owner.sink ?: return owner.logNotInitialized("setCurrentLevel")

        // Checks the level against bounds 1 and Int.MAX_VALUE - 1.
        if (Validator.inInterval("SetCurrentLevel", "The level argument value", level, 1, Int.MAX_VALUE - 1)) {
            sink.setCurrentLevel(level)
        } else {
            ValidatorRules.notifyThatMethodExecutionWasCanceled("SetCurrentLevel")
        }
    }
}
