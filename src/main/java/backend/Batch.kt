/*
 * A State that carries a timestamp, an optional source and a list of batch items, all mutable and
 * initially zero, null and empty.
 */
package backend

import batch.BatchItem

class Batch : State() {
    var timestamp: Long = 0
    var source: UserProperties? = null
    var items: List<BatchItem> = emptyList()
}
