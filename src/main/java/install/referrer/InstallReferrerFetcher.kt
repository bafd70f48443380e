/*
 * Connects to the Play install referrer service and turns its setup result into calls on a
 * ReferrerListener. startConnection must run before any result arrives; the state listener reads
 * the referrer details from the same lazily built client once the code is OK, and endConnection
 * closes that client only when it reports ready. Each listener call is passed through
 * QueueManager.runIncoming instead of being made directly inside the client's callback.
 */
package install.referrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.devtodev.analytics.internal.queue.QueueManager

class InstallReferrerFetcher(
    val context: Context
) {

    /**
     * Built on first read; NONE mode takes no lock, so two threads reading it first at the same
     * time could each build a client.
     */
    val client: InstallReferrerClient? by lazy(LazyThreadSafetyMode.NONE) {
        InstallReferrerClient.newBuilder(context).build()
    }

    fun endConnection(referrerListener: ReferrerListener) {
        client?.let {
            // Ending is skipped while the client is not ready, such as before setup finished or
            // after the connection already ended.
            if (it.isReady) {
                it.endConnection()
            }
        }
    }

    fun startConnection(referrerListener: ReferrerListener) {
        client?.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerServiceDisconnected() = QueueManager.runIncoming {
                referrerListener.onServiceDisconnected()
            }

            override fun onInstallReferrerSetupFinished(responseCode: Int) = QueueManager.runIncoming {
                try {
                    // Codes other than these three, such as DEVELOPER_ERROR, match no branch and
                    // reach no listener method.
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                            QueueManager.runIncoming { referrerListener.onServiceError() }
                        }

                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                            QueueManager.runIncoming { referrerListener.onFeatureNotSupported() }
                        }

                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            // The four values are read here, inside the try, so an exception while
                            // reading them becomes onServiceError instead of leaving the callback.
                            val installReferrerDetails = client?.installReferrer
                            if (installReferrerDetails != null) {
                                val installReferrer = installReferrerDetails.installReferrer
                                val googlePlayInstantParam = installReferrerDetails.googlePlayInstantParam
                                val installBeginTimestampSeconds = installReferrerDetails.installBeginTimestampSeconds
                                val referrerClickTimestampSeconds = installReferrerDetails.referrerClickTimestampSeconds
                                QueueManager.runIncoming {
                                    referrerListener.onReferrerReceived(
                                        installReferrer,
                                        googlePlayInstantParam,
                                        installBeginTimestampSeconds,
                                        referrerClickTimestampSeconds
                                    )
                                }
                            } else {
                                QueueManager.runIncoming { referrerListener.onNoReferrerDetails() }
                            }
                        }
                    }
                } catch (e: Exception) {
                    QueueManager.runIncoming { referrerListener.onServiceError() }
                }
            }
        })
    }
}
