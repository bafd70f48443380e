/*
 * On a loading error with no experiment marker held, this logs the error, reports a change failure
 * and resets the module to searching; with a marker held, the error is ignored.
 */
package abtest

import abtest.ABTestModule.Companion.resetExperiment
import com.devtodev.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.devtodev.analytics.internal.logger.Logger

internal class ExperimentLoadErrorHandler(private val controller: ABTestModule) : (Exception) -> Unit {

    override fun invoke(exception: Exception) {
        if (controller.involvedExperiments.tryLoadExperimentMarker() == null) {
            Logger.error("", exception)
            controller.remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, exception)
            resetExperiment(controller)
        }
    }
}
