package batch

/**
 * One experiment of the A/B config: [parameters] is the JSON object of the groups' parameters
 * (group name to parameter values), [conditions] the JSON object of its audience rules and trigger.
 */
class BatchItem(
    val id: Long,
    val active: Boolean,
    val completionDate: Long?,
    val parameters: String,
    val conditions: String
)
