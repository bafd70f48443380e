package app.identity

import com.devtodev.analytics.external.analytics.DTDIdentifiersListener

/**
 * Registers [listener] on [holder] and triggers the pending identifier request.
 */
class IdentifierDispatch(val holder: IdentifierHolder, val listener: DTDIdentifiersListener) : () -> Unit {
    override fun invoke() {
        // The listener is set first so an id delivered by the request is forwarded to it.
        holder.listener = listener
        holder.callback?.request()
    }
}
