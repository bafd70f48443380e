package app.identity

import com.devtodev.analytics.external.analytics.DTDIdentifiersListener

/**
 * Holds the caller-supplied identifiers listener and the identifier request callback.
 */
class IdentifierHolder {
    /**
     * Both stay null until assigned; dispatch and receiver skip their calls while null.
     */
    var listener: DTDIdentifiersListener? = null
    var callback: IdentifierRequester? = null
}
