package anticheat

import com.devtodev.analytics.external.anticheat.DTDReceiptStatus
import com.devtodev.analytics.external.anticheat.DTDVerifyResponse
import com.devtodev.analytics.internal.logger.Logger

/**
 * Performs receipt verification via the anti-cheat service.
 *
 * Behavior:
 * - If the service is not initialized, logs an error and invokes [callback] with
 *   [DTDReceiptStatus.ReceiptInternalError].
 * - Otherwise wraps inputs into [ReceiptData] and forwards to the service,
 *   passing back the resulting [DTDVerifyResponse].
 */
internal class VerifyPaymentAction(
    private val holder: AntiCheatHolder,
    private val callback: (DTDVerifyResponse) -> Unit,
    private val receipt: String,
    private val signature: String,
    private val publicKey: String,
) : Function0<Unit> {
    override operator fun invoke() {
        // The callback is invoked on both branches, so callers always get an internal-error
        // response before initialization.
        if (holder.service == null) {
            Logger.error("In the verifyPayment method an error has occurred: The SDK is not initialized yet!", null)
            callback(DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null))
        } else {
            val data = ReceiptData(receipt = receipt, signature = signature, publicKey = publicKey)
            // The service is read again here; if it became null after the check, the callback is
            // not invoked at all.
            holder.service?.let { callback(it.receiveReceiptStatus(data)) }
        }
    }

}
