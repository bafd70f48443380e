/*
 * Takes a referrer state or a disconnect; ReferrerStateNotifier implements both.
 */
package install.referrer

interface ReferrerStateHandler {

    fun handleState(installReferrerState: ReferrerState)

    fun handleDisconnect()

}
