/*
 * Recomputes the audience without backend user data, then runs one search without an event.
 */
package abtest

class StartOffersRefreshAction(private val controller: ABTestModule) : () -> Unit  {

    override fun invoke() {
        controller.updateAudienceState(null)
        controller.searchForSuitableExperiments(null)
    }
}
