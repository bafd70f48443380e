/*
 * Handles a received A/B config batch on the incoming queue. It closes the config wait and stores
 * the batch's remote config and experiments when needed. It then recomputes the audience and, if
 * no experiment marker is held, searches for suitable experiments.
 */
package abtest

import backend.Batch
import com.devtodev.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.devtodev.analytics.internal.queue.QueueManager

internal class ConfigReceivedHandler(private val controller: ABTestModule) : (Batch) -> Unit {

    override fun invoke(config: Batch) {
        QueueManager.runIncoming {
            controller.apply {
                val marker = involvedExperiments.tryLoadExperimentMarker()
                // Success is reported only without a marker and while the wait is running or has
                // no timeout; after expiry the listener has already had a failure.
                if (marker == null && (taskService.configTask.isTimeoutValid || taskService.configTask.holdUpTime == 0.0)) {
                    taskService.configTask.stopTask()
                    remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Success)
                }
                taskService.configTask.stopTask()


                val version = abTestRemoteConfigService.abTestsProjectVersion
                val activeExperimentsFound = config.items.any { it.active }
                // With no stored version, the batch is always applied; with one, it is skipped
                // only if the timestamp matches and no item is active.
                if (version != null) {
                    if (version != config.timestamp || activeExperimentsFound) {
                        abTestRemoteConfigService.applyRemoteConfig(config)
                        abTestRemoteConfigService.applyExperiments(config.items)
                    }
                } else {
                    abTestRemoteConfigService.applyRemoteConfig(config)
                    abTestRemoteConfigService.applyExperiments(config.items)
                }

                updateAudienceState(null)

                if (involvedExperiments.tryLoadExperimentMarker() == null) {
                    searchForSuitableExperiments(null)
                }
            }
        }
    }
}
