package batch

/** One experiment of the A/B config. */
class BatchItem(val id: Long, val active: Boolean)
