package mitador

import com.devtodev.analytics.internal.validator.ValidatorRules

/**
 * Sets the user identifier after validating it.
 * Cancels the call when validation fails.
 */
internal class SetUserIdAction(
    private val owner: AnalyticsFacade,
    private val userId: String,
) : Function0<Unit> {
    override operator fun invoke() {
        // Without a sink the call only logs and the user id is not validated.
        val sink = owner.sink ?: return owner.logNotInitialized("SetUserId")
        // A null from validation means rejected; the cancellation notice only follows that null.
        ValidatorRules.validateUserId("SetUserId", userId)?.also(sink::setUserId)
            ?: ValidatorRules.notifyThatMethodExecutionWasCanceled("SetUserId")
    }
}
