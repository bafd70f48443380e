/*
 * Runs report delivery as a JobScheduler job. scheduleIfStored schedules it only when reports are
 * stored. onStartJob hands off to runJob and finishes asynchronously, asking for a reschedule only
 * when the failure can be recovered.
 */
package app.jobs

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.app.sdk.core.background.data.job.JobData
import com.app.sdk.core.common.di.ServiceLocator
import lib.shared.platform.api.common.operation.result.Outcome

/** Delivers the reports still stored when the app went to the background. */
class ReportJobService : BaseJobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // needsReschedule is true only for a recoverable failure; success and a refusal both end
        // the job for good.
        runJob(JobData(params.jobId)) { outcome ->
            jobFinished(params, outcome is Outcome.Failure && !cannotBeRecovered(outcome))
        }
        // Returning true keeps the job running after this returns, until jobFinished is called
        // from the callback.
        return true
    }

    /** Stopped by the system before it finished: run it again later. */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        /**
         * A fixed id, so scheduling again replaces the pending job instead of adding a second one.
         */
        private const val JOB_ID = 20_701

        /** Schedules the job, to run once a network is there, if reports are stored; on the incoming queue. */
        fun scheduleIfStored() {
            // Throws IllegalStateException through ServiceLocator if the SDK was never initialized
            // in this process.
            if (ServiceLocator.provideDataSource().reports().isEmpty()) return
            val context = ServiceLocator.provideContext()
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(
                JobInfo.Builder(JOB_ID, ComponentName(context, ReportJobService::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build()
            )
        }
    }
}
