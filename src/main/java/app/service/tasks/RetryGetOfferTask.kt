/*
 * Task that only calls retryGetOffer on the config service when invoked.
 */
package app.service.tasks

import com.devtodev.analytics.internal.services.ConfigService

internal class RetryGetOfferTask(private val service: ConfigService) : (() -> Unit) {
    override fun invoke() {
        service.retryGetOffer()
    }
}
