/*
 * Groups the manufacturer check, the Context-backed device info API and the udid helper into one
 * holder that ServiceLocator builds.
 */
package providers

import app.device.DeviceInfo as ContextApi
import app.device.ManufacturerCheck
import udid.DevToDevUdid

class DeviceInfo(
    val androidConstants: ManufacturerCheck,
    val androidContextAPI: ContextApi,
    val devToDevUdid: DevToDevUdid
)
