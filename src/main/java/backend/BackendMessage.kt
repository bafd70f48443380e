package backend

import com.devtodev.analytics.internal.backend.Identifiers

/**
 * Message for the backend.
 *
 * @property data          Message payload.
 * @property identifiers   Identifiers of the message.
 */
internal data class BackendMessage(
    val data: String,
    val identifiers: Identifiers,
) {
    /**
     * The identifiers are labelled "id" in this text.
     */
    override fun toString(): String = "BackendMessage(data=$data, id=$identifiers)"
}
