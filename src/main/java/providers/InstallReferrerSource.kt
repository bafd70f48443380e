/*
 * Bridges an InstallReferrerFetcher to a ReferrerStateHandler. requestReferrer stores the handler
 * and starts the connection with one shared callback. That callback turns each fetcher outcome
 * into a ReferrerState, or into a disconnect notice. deliverReferrer ends the connection with the
 * same callback. An exception from either call becomes a state or a close result on the handler
 * passed in. For that, the handler is cast to ReferrerStateNotifier or ReferrerCloseListener.
 */
package providers

import android.os.DeadObjectException
import install.referrer.InstallReferrerFetcher
import install.referrer.ReferrerListener as ReferrerCallback
import install.referrer.ReferrerCloseCallback
import install.referrer.ReferrerCloseListener
import install.referrer.ReferrerState
import install.referrer.ReferrerStateHandler
import install.referrer.ReferrerStateNotifier

class InstallReferrerSource(private val referrerClient: InstallReferrerFetcher): ReferrerListener {
    /**
     * Set by requestReferrer; callbacks that arrive while it is null are dropped by the safe
     * calls.
     */
    private var listener: ReferrerStateHandler? = null

    /**
     * The same object is passed to startConnection and endConnection, so both calls refer to one
     * registration.
     */
    private val callback = object : ReferrerCallback {
        override fun onReferrerReceived(installReferrer: String, instant: Boolean, beginTime: Long, clickTime: Long) {
            listener?.handleState(ReferrerState.InstallReferrerData(installReferrer, instant, beginTime, clickTime))
        }

        override fun onNoReferrerDetails() {
            listener?.handleState(ReferrerState.UnavailableState)
        }

        // A disconnect goes to handleDisconnect instead of being reported as a ReferrerState.
        override fun onServiceDisconnected() {
            listener?.handleDisconnect()
        }

        override fun onFeatureNotSupported() {
            listener?.handleState(ReferrerState.FeatureNotSupportedState)
        }

        override fun onServiceError() {
            listener?.handleState(ReferrerState.DeveloperErrorState)
        }
    }

    override fun requestReferrer(installReferrerListener: ReferrerStateHandler) {
        // A SecurityException maps to DisconnectedState. A missing class or any other Exception
        // maps to UnavailableState, and a DeadObjectException maps to UnknownState. For these
        // reports the handler is cast to ReferrerStateNotifier.
        try {
            // The handler is stored before startConnection, so a callback fired during that call
            // already finds it.
            this.listener = installReferrerListener
            referrerClient.startConnection(callback)
        } catch (securityException: SecurityException) {
            (installReferrerListener as ReferrerStateNotifier).handleState(ReferrerState.DisconnectedState)
        } catch (noClassDefFoundError: NoClassDefFoundError) {
            (installReferrerListener as ReferrerStateNotifier).handleState(ReferrerState.UnavailableState)
        } catch (deadObjectException: DeadObjectException) {
            (installReferrerListener as ReferrerStateNotifier).handleState(ReferrerState.UnknownState)
        } catch (exception: Exception) {
            (installReferrerListener as ReferrerStateNotifier).handleState(ReferrerState.UnavailableState)
        }
    }

    override fun deliverReferrer(installReferrerListener: ReferrerCloseCallback) {
        // A missing class closes with closeWithOk, while a DeadObjectException or any other
        // Exception closes with closeWithDeveloperError. This method reports nothing when
        // endConnection returns normally.
        try {
            referrerClient.endConnection(callback)
        } catch (noClassDefFoundError: NoClassDefFoundError) {
            (installReferrerListener as ReferrerCloseListener).closeWithOk()
        } catch (deadObjectException: DeadObjectException) {
            (installReferrerListener as ReferrerCloseListener).closeWithDeveloperError()
        } catch (exception: Exception) {
            (installReferrerListener as ReferrerCloseListener).closeWithDeveloperError()
        }
    }
}
