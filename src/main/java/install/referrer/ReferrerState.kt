/*
 * Input states for ReferrerStateHandler.handleState; each has a same-shaped ReferrerResult
 * counterpart, and only InstallReferrerData carries the referrer string, instant flag and two
 * second-based timestamps.
 */
package install.referrer

sealed class ReferrerState {
    data class InstallReferrerData(
        val installReferrer: String,
        val googlePlayInstantParam: Boolean,
        val installBeginTimeStampSeconds: Long,
        val referrerClickTimestampSeconds: Long
    ) : ReferrerState()

    object UnknownState : ReferrerState()

    object UnavailableState : ReferrerState()

    object OkState : ReferrerState()

    object FeatureNotSupportedState : ReferrerState()

    object DisconnectedState : ReferrerState()

    object DeveloperErrorState : ReferrerState()
}
