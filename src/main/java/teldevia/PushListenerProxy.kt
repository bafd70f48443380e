/*
 * Forwards push notifications to a listener that is set later. Each call is queued as a task with
 * QueueManager.runIncoming. The listener is checked inside that task, so its value when the task
 * runs decides the outcome. If it is null then, the not-initialized error is logged and the
 * notification is dropped.
 */
package teldevia

import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.queue.QueueManager

class PushListenerProxy : PushListener {
    /**
     * Null until assigned; while null, each notification only logs an error.
     */
    var listener: PushListener? = null

    override fun notifyPushToken(token: String, enabled: Boolean) {
        QueueManager.runIncoming {
            if(listener == null) {
                logNotInitialized(this, "pushToken")
            } else {
                // The safe call is needed because listener is a mutable property, so Kotlin cannot
                // smart-cast it after the null check.
                listener?.notifyPushToken(token, enabled)
            }
        }
    }

    override fun notifyPushReceived(timestamp: Long, pushId: Int) {
        QueueManager.runIncoming {
            if(listener == null) {
                logNotInitialized(this, "pushReceive")
            } else {
                listener?.notifyPushReceived(timestamp, pushId)
            }
        }
    }

    override fun notifyPushOpened(timestamp: Long, pushId: Int, link: String?) {
        QueueManager.runIncoming {
            if(listener == null) {
                logNotInitialized(this, "pushOpened")
            } else {
                listener?.notifyPushOpened(timestamp, pushId, link)
            }
        }
    }

    companion object {
        /**
         * Logs that the named method ran before the SDK was initialized; a null method name
         * appears as null in the message.
         */
        fun logNotInitialized(proxy: PushListenerProxy, method: String?) {
            Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!", null)
        }
    }
}
