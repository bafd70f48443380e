/*
 * Converts each ReferrerState it is given into the matching ReferrerResult for the callback, then
 * hands the repository a ReferrerCloseListener built on that same callback, so close outcomes come
 * back through onReferrerStateClose. A disconnect only reports UnknownResult and starts no
 * delivery.
 */
package install.referrer

class ReferrerStateNotifier(
    private val callback: ReferrerStateCallback,
    private val playServiceWrapper: PlayServiceWrapper
) : ReferrerStateHandler {

    override fun handleState(installReferrerState: ReferrerState) {
        // Singleton states are compared by identity; each of the seven states matches exactly one
        // branch, so one onReferrerState call comes before delivery.
        if (installReferrerState is ReferrerState.InstallReferrerData) {
            callback.onReferrerState(
                ReferrerResult.ReferrerData(
                    installReferrerState.installReferrer,
                    installReferrerState.googlePlayInstantParam,
                    installReferrerState.installBeginTimeStampSeconds,
                    installReferrerState.referrerClickTimestampSeconds
                )
            )
        } else if (installReferrerState === ReferrerState.FeatureNotSupportedState) {
            callback.onReferrerState(ReferrerResult.FeatureNotSupportedResult)
        } else if (installReferrerState === ReferrerState.UnavailableState) {
            callback.onReferrerState(ReferrerResult.UnavailableResult)
        } else if (installReferrerState === ReferrerState.DeveloperErrorState) {
            callback.onReferrerState(ReferrerResult.DeveloperErrorResult)
        } else if (installReferrerState === ReferrerState.DisconnectedState) {
            callback.onReferrerState(ReferrerResult.DisconnectedResult)
        } else if (installReferrerState === ReferrerState.OkState) {
            callback.onReferrerState(ReferrerResult.OkResult)
        } else if (installReferrerState === ReferrerState.UnknownState) {
            callback.onReferrerState(ReferrerResult.UnknownResult)
        }
        // Runs for every state, errors included, and after onReferrerState, since the close
        // listener only exists from this point.
        playServiceWrapper.playServiceRepository.deliverReferrer(ReferrerCloseListener(callback))
    }

    override fun handleDisconnect() = callback.onReferrerState(ReferrerResult.UnknownResult)

}
