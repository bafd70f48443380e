/*
 * Owns the project row for one app key and the device identity tied to it. projectId is resolved
 * first during construction, because configuration, trackingAvailable and deviceId initialise from
 * it in declaration order. Every later getter rereads the projects row through project(). The
 * device id falls back from the Android ID to a uuid in devToDevUuid, and the server's ids are
 * written to the same deviceIdentifiers row. It also reads screen size, density, locale and
 * package info for callers.
 */
package com.devtodev.analytics.internal.services

import android.content.Context
import app.storage.BooleanColumnType
import app.storage.DatabaseHelper
import app.storage.EventValue
import app.storage.LongColumnType
import app.storage.NullableLongColumnType
import app.storage.NullableStringColumnType
import app.storage.SelectParameter
import app.storage.StringColumnType
import app.storage.TableRepository
import backend.UserIdentifications
import com.devtodev.analytics.internal.backend.ConfigEntry
import com.devtodev.analytics.internal.storage.EventParam
import com.devtodev.analytics.internal.validator.Validator
import providers.ServiceLocator
import java.util.Locale
import kotlin.math.sqrt

/** The projects row of the app key, the device's identifiers and what the device tells. */
class ProjectService(private val context: Context, db: DatabaseHelper, val appKey: String, private val locator: ServiceLocator) {
    private val projects = TableRepository(db, "projects", listOf(
        SelectParameter("_id", LongColumnType),
        SelectParameter("applicationKey", StringColumnType),
        SelectParameter("activeUserId", NullableLongColumnType),
        SelectParameter("trackingAvailable", BooleanColumnType),
        SelectParameter("configuration", StringColumnType),
        SelectParameter("isReferralSent", NullableStringColumnType),
    ))
    /**
     * One row per project, holding the device identifier and the ids the server assigned.
     */
    private val devices = TableRepository(db, "deviceIdentifiers", listOf(
        SelectParameter("_id", LongColumnType),
        SelectParameter("deviceIdentifier", StringColumnType),
        SelectParameter("devtodevId", NullableLongColumnType),
    ))
    private val uuids = TableRepository(db, "devToDevUuid", listOf(SelectParameter("uuid", StringColumnType)))
    /**
     * Order ids already seen, per project, which markPayment uses to detect a repeated order.
     */
    private val paymentMarks = TableRepository(db, "paymentMarks", listOf(SelectParameter("orderId", NullableStringColumnType)))

    /** The projects row id of [appKey], created with tracking on at the first start. */
    val projectId: Long = projects.select().firstOrNull { it.value("applicationKey") == appKey }?.value("_id") as Long?
        ?: projects.insert(listOf(
            EventParam("applicationKey", EventValue.StringValue(appKey)),
            EventParam("trackingAvailable", EventValue.BooleanValue(true)),
        ))

    /**
     * first() throws when the row is absent; the row exists once projectId is initialised.
     */
    private fun project() = projects.select(listOf(idParam("_id", projectId))).first()

    private fun updateProject(param: EventParam) {
        projects.update(listOf(param), listOf(idParam("_id", projectId)))
    }

    /** The configuration the server sent last (defaults before); setting it stores it and feeds the Validator. */
    var configuration: ConfigEntry = ConfigEntry.fromJson(project().value("configuration") as String)
        .also { Validator.configuration = it }
        set(value) {
            // The Validator gets the new configuration before it is stored, so in-memory checks
            // switch at once.
            field = value
            Validator.configuration = value
            updateProject(EventParam("configuration", EventValue.StringValue(value.toJson())))
        }

    /** Whether the app lets the SDK track; kept in projects.trackingAvailable. */
    var trackingAvailable: Boolean = project().value("trackingAvailable") as Boolean
        set(value) {
            field = value
            updateProject(EventParam("trackingAvailable", EventValue.BooleanValue(value)))
        }

    /** Whether the install referrer went out already. */
    var isReferralSent: Boolean
        get() = project().value("isReferralSent") == "true"
        set(value) = updateProject(EventParam("isReferralSent", EventValue.StringValue(value.toString())))

    /** The users row the SDK tracks for. */
    var activeUserId: Long?
        get() = project().value("activeUserId") as Long?
        set(value) = updateProject(EventParam("activeUserId", EventValue.NullableLongValue(value)))

    /** The device id: the Android ID, or the SDK's own uuid (kept in devToDevUuid) when it is empty. */
    val deviceId: String = devices.select(listOf(idParam("projectId", projectId))).firstOrNull()?.value("deviceIdentifier") as String?
        ?: newDeviceId().also {
            // The chosen id is written at the first start, so later starts read the same id even
            // if the Android ID changes.
            devices.insert(listOf(idParam("projectId", projectId), EventParam("deviceIdentifier", EventValue.StringValue(it))))
        }

    /**
     * With an empty Android ID, the stored uuid is used. That table is not filtered by project,
     * and a new uuid is generated and stored only when none exists.
     */
    private fun newDeviceId(): String = locator.getDeviceInfo().androidContextAPI.getAndroidId().ifEmpty {
        uuids.select().firstOrNull()?.value("uuid") as String?
            ?: locator.getDeviceInfo().devToDevUdid.generate().also { uuids.insert(listOf(EventParam("uuid", EventValue.StringValue(it)))) }
    }

    /** The id the server gave this device, null until it answered. */
    val devtodevId: Long?
        get() = devices.select(listOf(idParam("projectId", projectId))).first().value("devtodevId") as Long?

    /** Stores the ids the server gave the device of project [projectId]. */
    internal fun saveBackendIds(projectId: Long, ids: UserIdentifications) {
        // Filters by the passed projectId, not this instance's. crossPlatformDevtodevId and
        // devtodevIdTimestamp are written but are not among the columns this class reads.
        devices.update(listOf(
            EventParam("devtodevId", EventValue.NullableLongValue(ids.devtodevId)),
            EventParam("crossPlatformDevtodevId", EventValue.NullableLongValue(ids.crossPlatformDevtodevId)),
            EventParam("devtodevIdTimestamp", EventValue.NullableLongValue(ids.devtodevIdTimestamp)),
        ), listOf(idParam("projectId", projectId)))
    }

    /** Marks a payment's order id; false when it was marked before. */
    fun markPayment(orderId: String): Boolean {
        // The duplicate check scans all of the project's marks. A repeated order id returns false
        // without writing.
        if (paymentMarks.select(listOf(idParam("projectId", projectId))).any { it.value("orderId") == orderId }) return false
        paymentMarks.insert(listOf(idParam("projectId", projectId), EventParam("orderId", EventValue.StringValue(orderId))))
        return true
    }

    /** The app's version name, as the user request sends it. */
    val appVersion: String
        get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /** The app's version code. */
    val versionCode: Long
        get() = locator.getApplicationHolder().androidApplication.getVersionCode()

    fun getDeviceResolution(): DeviceResolution {
        val size = locator.getDeviceInfo().androidContextAPI.getScreenSize()
        val dpi = context.resources.displayMetrics.densityDpi.toDouble()
        // This is the pixel diagonal divided by densityDpi. For example, 1080×1920 at 420 dpi
        // gives sqrt(1166400 + 3686400) ≈ 2202.9, and 2202.9 / 420 ≈ 5.24 inches.
        return DeviceResolution(sqrt(size.w.toDouble() * size.w + size.h.toDouble() * size.h) / dpi)
    }

    /**
     * Only the language code of the default locale, e.g. "en", is kept.
     */
    fun getDeviceConstants(): DeviceConstants = DeviceConstants(Locale.getDefault().language)

    class DeviceResolution(private val inches: Double) {
        fun getScreenInches(): Double = inches
    }

    class DeviceConstants(private val language: String) {
        fun getLanguage(): String = language
    }
}
