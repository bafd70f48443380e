/*
 * Processes the backend's answer to an offer request on the incoming queue. An empty list is a
 * refusal: the suitable experiments are marked refused, the listener hears of the failure and the
 * module resets. Otherwise the first offer is accepted only while the activation timeout is still
 * valid. After expiry, an active module reports failure, marks the suitable experiments processed
 * and resets.
 */
package abtest

import abtest.ABTestModule.Companion.resetExperiment
import backend.InvolvedExperiment
import com.devtodev.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.queue.QueueManager
import experiments.SuitableExperimentsInfo
import experiments.ExperimentMarker

internal class OffersReceivedHandler(private val controller: ABTestModule) :
    (List<InvolvedExperiment>, SuitableExperimentsInfo) -> Unit {

    override fun invoke(involvedExp: List<InvolvedExperiment>, suitableExp: SuitableExperimentsInfo) {
        QueueManager.runIncoming {
            if (involvedExp.isEmpty()) {
                val experiments = suitableExp.ids
                val exception = Exception("[A/B-Test Module] Server refused to conduct the experiment")
                controller.remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, exception)
                controller.taskService.activationTask.stopTask()
                controller.abTestRemoteConfigService.markAsRefused(experiments)
                resetExperiment(controller)
                Logger.error("[A/B-Test Module] Suitable experiments [$experiments] marked as refused")
            } else {
                if (controller.taskService.activationTask.isTimeoutValid) {
                    // Only the first offer is used; any others are ignored.
                    involvedExp.firstOrNull()?.let { offer ->
                        val marker = ExperimentMarker(offer.id, offer.group)
                        Logger.info("[A/B-Test Module] Offer accept experiment id:[${offer.id}] group:[${offer.group}]")
                        // The marker is cached before the parameters are applied, so the timeout
                        // and cancel paths can find it.
                        controller.involvedExperiments.cacheExperimentMarker(marker)
                        controller.applyExperimentParameters(marker)
                    }
                } else if (controller.isActive) {
                    val exception =
                        Exception("[A/B-Test Module] Offer from devtodev not received within the allotted ${controller.taskService.activationTask.holdUpTime} seconds")
                    controller.remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, exception)
                    controller.suitableExperiments.markAsProcessed(suitableExp.ids)
                    Logger.info("[A/B-Test Module] Suitable experiments [${suitableExp.ids}] marked as refused")
                    resetExperiment(controller)
                }
            }
        }
    }
}
