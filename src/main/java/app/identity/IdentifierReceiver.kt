package app.identity

import com.devtodev.analytics.external.analytics.DTDIdentifiersListener

/**
 * Passes a received non-zero devtodev id to the registered listener.
 */
class IdentifierReceiver(
    val holder: IdentifierHolder
) : (Long?) -> Unit {
    override fun invoke(devtodevId: Long?) {
        // Null and zero ids are dropped; only non-zero ids reach the listener.
        val id = devtodevId ?: return
        if (id == 0L) return
        holder.listener?.didReceiveDevtodevId(id)
    }
}
