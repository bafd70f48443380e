/*
 * The contract for starting an install referrer request with a state handler and ending it with a
 * close callback.
 */
package providers

import install.referrer.ReferrerCloseCallback
import install.referrer.ReferrerStateHandler

interface ReferrerListener {
    fun requestReferrer(installReferrerListener: ReferrerStateHandler)
    fun deliverReferrer(installReferrerListener: ReferrerCloseCallback)
}
