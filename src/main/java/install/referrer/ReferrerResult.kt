/*
 * Results handed to ReferrerStateCallback: ReferrerStateNotifier maps each ReferrerState to its
 * counterpart here, and ReferrerCloseListener sends OkResult or DeveloperErrorResult on close.
 * Only ReferrerData carries referrer values.
 */
package install.referrer

sealed class ReferrerResult {
    data class ReferrerData(
        val installReferrer: String,
        val googlePlayInstantParam: Boolean,
        val installBeginTimeStampSeconds: Long,
        val referrerClickTimestampSeconds: Long
    ) : ReferrerResult()

    /**
     * Sent by ReferrerStateNotifier.handleDisconnect, and for UnknownState.
     */
    object UnknownResult : ReferrerResult()

    object UnavailableResult : ReferrerResult()

    object OkResult : ReferrerResult()

    object FeatureNotSupportedResult : ReferrerResult()

    object DisconnectedResult : ReferrerResult()

    object DeveloperErrorResult : ReferrerResult()
}
