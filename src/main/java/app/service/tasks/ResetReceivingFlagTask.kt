/*
 * Task that, when run, only clears the config service's isReceivingUserIds flag.
 */
package app.service.tasks

import com.devtodev.analytics.internal.services.ConfigService

internal class ResetReceivingFlagTask(private val service: ConfigService) : (() -> Unit) {
    override fun invoke() {
        service.isReceivingUserIds = false
    }
}
