/*
 * Recomputes the audience from backend user data, then searches for experiments only when no
 * experiment marker is held.
 */
package abtest

import backend.UserData

internal class UserDataHandler(private val controller: ABTestModule) : (UserData) -> Unit{

    override fun invoke(userData: UserData) {
        controller.updateAudienceState(userData)
        if (controller.involvedExperiments.tryLoadExperimentMarker() == null) {
            controller.searchForSuitableExperiments(null)
        }
    }
}
