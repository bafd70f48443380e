/*
 * Builds the platform helpers from one Context, each on first use. Every holder is lazy in
 * PUBLICATION mode. Concurrent first calls may then each run the initializer, but all of them see
 * the single value that gets published. advertising and referrer are exposed as Lazy objects; the
 * other two are read through getters.
 */
package providers

import advertising.GoogleAdvertising
import android.content.Context
import app.device.DeviceInfo as ContextApi
import app.device.InstallInfo
import app.device.ManufacturerCheck
import install.referrer.InstallReferrerFetcher
import udid.DevToDevUdid

class ServiceLocator(private val context: Context) {
    private val applicationHolder:Lazy<AndroidApplicationHolder> = lazy(LazyThreadSafetyMode.PUBLICATION) { AndroidApplicationHolder(InstallInfo(context)) }
    fun getApplicationHolder():AndroidApplicationHolder = applicationHolder.value

    private val deviceInfo:Lazy<DeviceInfo> = lazy(LazyThreadSafetyMode.PUBLICATION) { DeviceInfo(ManufacturerCheck(), ContextApi(context), DevToDevUdid()) }
    fun getDeviceInfo():DeviceInfo = deviceInfo.value

    val advertising:Lazy<AdvertisingHolder> = lazy(LazyThreadSafetyMode.PUBLICATION) { AdvertisingHolder(GoogleAdvertising(context)) }

    val referrer:Lazy<InstallReferrerSource> = lazy(LazyThreadSafetyMode.PUBLICATION) { InstallReferrerSource(InstallReferrerFetcher(context)) }
}
