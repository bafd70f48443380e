/*
 * Passes the ids of inactive experiments to the remote config service, which deletes their state.
 */
package abtest

internal class InactiveExperimentsHandler(private val controller: ABTestModule) : (List<Long>) -> Unit {

    override fun invoke(inactiveExperiments: List<Long>) {
        controller.abTestRemoteConfigService.deleteInactiveExperimentsState(inactiveExperiments)
    }
}
