/*
 * Each call returns a new random version-4 UUID string.
 */
package udid

import java.util.UUID

/** Makes the SDK's own device id for a device whose Android ID is empty. */
class DevToDevUdid {
    fun generate(): String = UUID.randomUUID().toString()
}
