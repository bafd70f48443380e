package anticheat

import com.devtodev.analytics.internal.services.IAntiCheatService

/**
 * Container for the current [IAntiCheatService], used by [VerifyPaymentAction].
 */
internal class AntiCheatHolder {
    /**
     * Null until a service is assigned; verification calls check it before use.
     */
    var service: IAntiCheatService? = null
}
