/*
 * Tracks a tutorial step. It logs and stops without a sink; otherwise it validates the id, checks
 * exclusion and tracks the validated step.
 */
package mitador

import com.devtodev.analytics.internal.validator.Validator
import com.devtodev.analytics.internal.validator.ValidatorRules

/** Validates and tracks a tutorial step on the current sink. */
internal class TutorialAction(
    private val facade: AnalyticsFacade,
    private val tutorialId: Int,
) : () -> Unit {
    override fun invoke() {
        val sink = facade.sink
        if (sink == null) {
            facade.logNotInitialized("tutorial")
            return
        }
        val step = ValidatorRules.validateTutorial(tutorialId) ?: return
        // The exclusion check uses the validated step, not the raw id.
        if (Validator.isExcluded("tr", step)) return
        sink.trackTutorial(step)
    }
}
