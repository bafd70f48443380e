package app.jobs

import com.app.sdk.core.background.data.job.JobData
import com.app.sdk.core.common.config.model.ConfigInfo
import lib.shared.platform.api.common.data.DataSource
import lib.shared.platform.api.common.operation.result.Outcome

/** A background job that delivers the stored reports and tells a final failure from a retry. */
interface RecoverableJob {
    fun getDataSource(): DataSource
    fun getConfigInfo(): ConfigInfo
    fun cannotBeRecovered(failed: Outcome.Failure): Boolean

    object Defaults {
        @JvmStatic
        fun runJob(job: RecoverableJob, data: JobData, result: (Outcome<Unit>) -> Unit): Unit = TODO("background jobs issue")

        @JvmStatic
        fun cannotBeRecovered(job: RecoverableJob, failed: Outcome.Failure): Boolean = TODO("background jobs issue")
    }
}
