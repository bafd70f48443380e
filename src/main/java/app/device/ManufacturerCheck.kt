package app.device

import android.os.Build

/**
 * Reads the device manufacturer name.
 */
class ManufacturerCheck {
    fun checkManufacturer() {
        Build.MANUFACTURER
    }
}
