/*
 * Replaces one user id with another on the sink after validating both names. Unlike the tracking
 * actions, it has no exclusion check.
 */
package mitador

import com.devtodev.analytics.internal.validator.ValidatorRules

/** Validates and replaces the user id on the current sink. */
internal class ReplaceUserIdAction(
    private val facade: AnalyticsFacade,
    private val previousUserName: String,
    private val userName: String,
) : () -> Unit {
    override fun invoke() {
        val sink = facade.sink
        if (sink == null) {
            facade.logNotInitialized("replaceUserId")
            return
        }
        val data = ValidatorRules.validateReplaceUserId(
            "replaceUserId", previousUserName, userName,
        )
        // When validation returns null, the cancellation is reported through ValidatorRules
        // instead of returning silently.
        if (data != null) {
            sink.replaceUserId(data.prevUserName, data.userName)
        } else {
            ValidatorRules.notifyThatMethodExecutionWasCanceled("replaceUserId")
        }
    }
}
