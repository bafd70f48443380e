/*
 * Callbacks for a push token, a received push and an opened push with an optional link,
 * implemented by EventPublisher and PushListenerProxy.
 */
package teldevia

interface PushListener {
    fun notifyPushToken(token: String, enabled: Boolean)

    fun notifyPushReceived(timestamp: Long, pushId: Int)

    fun notifyPushOpened(timestamp: Long, pushId: Int, link: String?)
}
