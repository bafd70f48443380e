/*
 * Delivers stored reports from a background job. runJob reads the data source and config on the
 * incoming queue, sends the reports in order on the network queue, and comes back to the incoming
 * queue to delete the delivered ones and report the outcome. When a send fails, the server is
 * probed with a plain connection. If it answers at all, the report counts as refused, and
 * cannotBeRecovered marks that as final. If it does not answer, the failure is an IOException and
 * can be retried. Implementations only supply the data source, the config and the recovery check.
 */
package app.jobs

import app.entities.ReportEntity
import backend.BackendMessage
import backend.BackendOutcome
import backend.HttpBackend
import com.app.sdk.core.background.data.job.JobData
import com.app.sdk.core.common.config.model.ConfigInfo
import com.devtodev.analytics.internal.backend.Identifiers
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.queue.QueueManager
import lib.shared.platform.api.common.data.DataSource
import lib.shared.platform.api.common.operation.result.Outcome
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** A background job that delivers the stored reports and tells a final failure from a retry. */
interface RecoverableJob {
    fun getDataSource(): DataSource
    fun getConfigInfo(): ConfigInfo
    fun cannotBeRecovered(failed: Outcome.Failure): Boolean

    /** The cause of a failure the server answered: it refused the report with [uuid]. */
    class RefusedException(uuid: String) : Exception("the server refused report $uuid")

    object Defaults {
        private const val TIMEOUT_MILLIS = 10_000

        /**
         * Sends the stored reports in order through the backend of the job's config, deleting each
         * delivered one; stops at the first that is not delivered and answers why.
         */
        @JvmStatic
        fun runJob(job: RecoverableJob, data: JobData, result: (Outcome<Unit>) -> Unit) = QueueManager.runIncoming {
            // Declared before the try so they are definitely assigned after it; the catch returns,
            // so the code below always has both.
            val source: DataSource
            val config: ConfigInfo
            try {
                source = job.getDataSource()
                config = job.getConfigInfo()
            } catch (e: IllegalStateException) {
                // The SDK was not initialized in this process: worth a later retry.
                return@runIncoming result(Outcome.Failure(e))
            }
            // Read on the incoming queue and captured by the network block, so the network queue
            // never touches the data source.
            val reports = source.reports()
            QueueManager.runNetwork {
                val backend = HttpBackend(config.serverUrl, config.appKey)
                // takeWhile stops at the first report not answered with EmptyOutcome, and later
                // reports are not tried. Example: with 5 stored and the third failing, sent holds
                // 2 and reports[2] is the failed one.
                val sent = reports.takeWhile { backend.sendReport("runJob", message(it), it.uuid) == BackendOutcome.EmptyOutcome }
                // getOrNull(sent.size) is null when every report was sent, including when none
                // were stored, so the result becomes Success.
                val failed = reports.getOrNull(sent.size)?.let {
                    // The probe runs only after a failed send. A server that answers is taken to
                    // have refused this uuid; silence means the failure is worth a retry.
                    Outcome.Failure(if (answers(config.serverUrl)) RefusedException(it.uuid) else IOException("no answer from ${config.serverUrl}"))
                }
                // Deletion, logging and the result go back to the incoming queue, the same queue
                // the reports were read on.
                QueueManager.runIncoming {
                    // Only delivered reports are deleted; the failed one and those after it stay
                    // stored for the next run.
                    sent.forEach(source::delete)
                    Logger.info("Job ${data.jobId}: ${sent.size} of ${reports.size} stored reports delivered")
                    result(failed ?: Outcome.Success(Unit))
                }
            }
        }

        /** A refusal is final; no answer (offline, timeout) is worth a retry. */
        @JvmStatic
        fun cannotBeRecovered(job: RecoverableJob, failed: Outcome.Failure): Boolean = failed.cause is RefusedException

        /** The report as a message, with the identifiers the package was made for. */
        private fun message(report: ReportEntity): BackendMessage {
            // getString throws when deviceId is absent. isNull is true for both a missing key and
            // a JSON null, so userId and devtodevId become null in either case.
            val json = JSONObject(report.packagesJson)
            return BackendMessage(
                report.packagesJson,
                Identifiers(
                    json.getString("deviceId"),
                    userId = if (json.isNull("userId")) null else json.getString("userId"),
                    devtodevId = if (json.isNull("devtodevId")) null else json.getLong("devtodevId")
                )
            )
        }

        /** Whether the server at [url] answers at all, so that a send it failed was refused. */
        private fun answers(url: String): Boolean = try {
            (URL(url).openConnection() as HttpURLConnection).run {
                // Each timeout is 10 seconds, so a silent server can hold the probe for roughly 20
                // seconds.
                connectTimeout = TIMEOUT_MILLIS
                readTimeout = TIMEOUT_MILLIS
                // Reading responseCode is enough. Any HTTP status, even 500, counts as an answer,
                // and disconnect runs either way.
                try { responseCode } finally { disconnect() }
            }
            true
        } catch (e: IOException) {
            // Any IOException counts as no answer, including SocketTimeoutException, which is a
            // subclass of it.
            false
        }
    }
}
