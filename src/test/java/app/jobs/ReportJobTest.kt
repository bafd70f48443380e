/*
 * Tests ReportJobService. A report that failed to send when the app went to the background is
 * stored, a job is scheduled, and running the job delivers the report or says whether the job
 * should be rescheduled. backgroundWithStoredReport sets up that state, and runService runs one
 * job and returns its reschedule flag.
 */
package app.jobs

import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import androidx.work.WorkerParameters
import com.app.sdk.core.common.di.ServiceLocator
import com.devtodev.analytics.external.analytics.DTDAnalytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import server.BackendStub
import testutil.Queues

@RunWith(RobolectricTestRunner::class)
class ReportJobTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Each test gets a new stub, since JUnit makes a fresh instance for each test method.
     */
    private val stub = BackendStub("{}").start()

    @After
    fun close() = stub.close()

    /** Starts the SDK, tracks an event and goes to the background while the server answers [status]. */
    private fun backgroundWithStoredReport(status: Int) {
        DTDAnalytics.initialize(context, "key", stub.url)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        DTDAnalytics.customEvent("click")
        Queues.drain()
        // The status is set after the event, so it hits the send made on going to the background
        // and leaves exactly one stored report.
        stub.status = status
        activity.pause().stop()
        Queues.drain()
        assertEquals(1, ServiceLocator.provideDataSource().reports().size)
    }

    /** Runs the job service once; answers whether it finished asking to be rescheduled. */
    private fun runService(): Boolean {
        val service = Robolectric.buildService(ReportJobService::class.java).create().get()
        // Shadow.newInstanceOf builds JobParameters without calling its constructor.
        service.onStartJob(Shadow.newInstanceOf(JobParameters::class.java))
        Queues.drain()
        assertEquals(true, shadowOf(service).isJobFinished)
        return shadowOf(service).isRescheduleNeeded
    }

    @Test
    fun reportStoredOnBackgroundIsScheduledAndDelivered() {
        backgroundWithStoredReport(500)
        val job = (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single()
        assertEquals(ReportJobService::class.java.name, job.service.className)
        stub.status = null
        // With the server answering, the job finishes without a reschedule, the event arrives and
        // the stored report is gone.
        assertEquals(false, runService())
        assertEquals("click", stub.events().single { it.getString("code") == "ce" }.getString("name"))
        assertEquals(0, ServiceLocator.provideDataSource().reports().size)
    }

    @Test
    fun refusalIsFinalAndNoAnswerIsRetried() {
        backgroundWithStoredReport(401)
        // A 401 answer ends the job without a reschedule.
        assertEquals(false, runService())
        stub.close()
        // With no server at all the job asks to be rescheduled; the stored report is still there,
        // and the worker's config keeps the stub's URL.
        assertEquals(true, runService())
        assertEquals(1, WorkerImpl(context, WorkerParameters()).getDataSource().reports().size)
        assertEquals(stub.url, WorkerImpl(context, WorkerParameters()).getConfigInfo().serverUrl)
    }
}
