/*
 * Receives the outcome of a referrer connection; InstallReferrerFetcher calls at most one method
 * per setup result, and onServiceError also covers exceptions.
 */
package install.referrer

interface ReferrerListener {

    fun onServiceDisconnected()

    fun onServiceError()

    fun onNoReferrerDetails()

    /**
     * Connection established and install referrer data have received
     */
    fun onReferrerReceived(
        installReferrer: String,
        googlePlayInstantParam: Boolean,
        installBeginTimeStampSeconds: Long,
        referrerClickTimestampSeconds: Long
    )

    fun onFeatureNotSupported()

}
