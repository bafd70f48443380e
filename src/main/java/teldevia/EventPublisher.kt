/*
 * Turns push token, receive and open notifications into events. Each event is added to the events
 * service, and then Core.analyticsProxy is told that an event was added. An event carries the
 * current session id only while the activity service reports a valid session; otherwise the id is
 * null.
 */
package teldevia

import android.content.Context
import com.devtodev.analytics.internal.core.Core
import com.devtodev.analytics.internal.core.ServicesFactory
import pushevents.PushOpenedEvent
import pushevents.PushReceivedEvent
import pushevents.PushTokenEvent

internal class EventPublisher(servicesFactory: ServicesFactory, context: Context) :
    PushListener {
    private val eventsService = servicesFactory.eventsService
    private val activityService = servicesFactory.activityService

    override fun notifyPushToken(token: String, enabled: Boolean) {
        var sessionId = activityService.sessionId
        if (!activityService.isValidSession) {
            sessionId = null
        }
        // Token events are stamped with the current time, while received and opened events keep
        // the timestamp passed by the caller.
        val event = PushTokenEvent("pt", System.currentTimeMillis(), sessionId, token, enabled)
        eventsService.addEvent(event)
        // Runs after addEvent, so the event is already in the events service when the proxy is
        // notified.
        Core.analyticsProxy.onEventAdded()
    }

    override fun notifyPushReceived(timestamp: Long, pushId: Int) {
        var sessionId = activityService.sessionId
        if (!activityService.isValidSession) {
            sessionId = null
        }
        // The last argument is passed as null for both received and opened events.
        val event = PushReceivedEvent("pr", timestamp, sessionId, pushId, null)
        eventsService.addEvent(event)
        Core.analyticsProxy.onEventAdded()
    }

    override fun notifyPushOpened(timestamp: Long, pushId: Int, link: String?) {
        var sessionId = activityService.sessionId
        if (!activityService.isValidSession) {
            sessionId = null
        }
        val event = PushOpenedEvent("po", timestamp, sessionId, pushId, link, null)
        eventsService.addEvent(event)
        Core.analyticsProxy.onEventAdded()
    }
}
