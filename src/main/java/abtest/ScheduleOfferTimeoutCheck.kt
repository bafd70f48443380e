/*
 * Checks a pending offer request on the incoming queue. While suitable experiments are pending and
 * the activation timeout is valid, it asks the backend for offers again. After expiry, an active
 * module reports failure, marks those experiments processed and resets. With nothing pending, it
 * does nothing.
 */
package abtest

import abtest.ABTestModule.Companion.resetExperiment
import com.devtodev.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.queue.QueueManager

internal class ScheduleOfferTimeoutCheck(
    private val controller: ABTestModule,
) : ()-> Unit {

    override fun invoke() {
        QueueManager.runIncoming {
            val suitableExperiments = controller.suitableExperiments.getSuitableExperiments()
            if (suitableExperiments.isNotEmpty()) {
                if (controller.taskService.activationTask.isTimeoutValid) {
                    controller.abTestConfigService.receiveAbBackendOffers()
                } else {
                    // When inactive, the expired request is left as it is.
                    if (controller.isActive) {
                        val exception =
                            Exception("[A/B-Test Module] Offer from devtodev not received within the allotted ${controller.taskService.activationTask.holdUpTime} seconds")
                        controller.remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, exception)
                        controller.suitableExperiments.markAsProcessed(suitableExperiments)
                        Logger.info("[A/B-Test Module] Suitable experiments [$suitableExperiments] marked as refused")
                        resetExperiment(controller)
                    }
                }
            }
        }
    }
}
