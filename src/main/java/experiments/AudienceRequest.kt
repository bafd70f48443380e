/*
 * Gathers the device, app and user facts that experiment audience rules are matched against.
 */
package experiments

import people.PeopleInfo

/** What the audience rules of an experiment are checked against. */
class AudienceRequest(
    val screenInches: Double,
    val country: String?,
    val language: String,
    val appVersion: String?,
    val level: Int,
    val peopleInfo: PeopleInfo,
) {
    /**
     * These fields are nullable and start null until assigned, unlike the constructor values that
     * every request must carry.
     */
    var created: Long? = null
    var isNewUser: Boolean? = null
    var firstVersion: String? = null
    var payingCapacity: Long? = null
    var paymentsCount: Long? = null
    var paymentsSum: Double? = null
    var subscriptionPaymentsCount: Long? = null
    var subscriptionPaymentsSum: Double? = null
    var subscriptionStatus: Long? = null
    var channel: Long? = null
    var campaign: Long? = null
    var hasPayments: Boolean? = null
    var daysSinceCreated: Long? = null
}
