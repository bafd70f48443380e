package app.jobs

import android.app.job.JobParameters
import app.storage.DatabaseHelper
import app.storage.LongColumnType
import app.storage.SelectParameter
import app.storage.StringColumnType
import app.storage.TableRepository
import app.storage.EventValue.StringValue
import com.app.sdk.core.common.config.model.Config
import com.app.sdk.core.common.di.ServiceLocator
import com.devtodev.analytics.internal.storage.EventParam
import lib.shared.platform.api.common.data.DataSource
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
    private val stub = BackendStub("{}").start()
    private val reports = TableRepository(DatabaseHelper(RuntimeEnvironment.getApplication()), "reports",
        listOf("_id" to LongColumnType, "packagesJson" to StringColumnType, "uuid" to StringColumnType).map { SelectParameter(it.first, it.second) })

    @After
    fun close() = stub.close()

    /** Runs the job service once; answers whether it finished asking to be rescheduled. */
    private fun runService(): Boolean {
        val service = Robolectric.buildService(ReportJobService::class.java).create().get()
        service.onStartJob(Shadow.newInstanceOf(JobParameters::class.java))
        Queues.drain()
        assertEquals(true, shadowOf(service).isJobFinished)
        return shadowOf(service).isRescheduleNeeded
    }

    @Test
    fun deliversStoredReportsAndRetriesOnlyWhatIsWorthIt() {
        ServiceLocator.register(Config("key", stub.url), DataSource(reports))
        reports.insert(listOf(EventParam("packagesJson", StringValue("""{"uuid":"u1","deviceId":"d1","events":[]}""")), EventParam("uuid", StringValue("u1"))))
        assertEquals(false, runService())
        assertEquals("u1", stub.packages().single().getString("uuid"))
        assertEquals("d1", stub.requests("/report").single().first["DeviceId"])
        assertEquals(0, reports.select().size)

        reports.insert(listOf(EventParam("packagesJson", StringValue("""{"uuid":"u2","deviceId":"d1"}""")), EventParam("uuid", StringValue("u2"))))
        stub.status = 401
        assertEquals(false, runService())
        stub.close()
        assertEquals(true, runService())
        assertEquals(1, reports.select().size)
    }
}
