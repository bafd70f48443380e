/*
 * Mutable user fields received from the backend, returned as a BackendResult. Every field is
 * nullable, and null keeps a field out of toString.
 */
package backend

/**
 * User data received from the backend.
 */
internal data class UserData(
  var created: Long? = null,
  var isNewUser: Boolean? = null,
  var firstVersion: String? = null,
  var payingCapacity: Long? = null,
  var paymentsCount: Long? = null,
  var paymentsSum: Double? = null,
  var subscriptionPaymentsCount: Long? = null,
  var subscriptionPaymentsSum: Double? = null,
  var subscriptionStatus: Long? = null,
  var channel: Long? = null,
  var campaign: Long? = null
) : BackendResult() {

  /**
   * Appends one tab-indented line per non-null field in declaration order, so created=5 and
   * channel=2 give "\tcreated: 5\n\tchannel: 2\n". If every field is null, the buffer stays empty
   * and the result is "Empty failed".
   */
  override fun toString(): String = StringBuffer().apply {
    created?.also { append("\tcreated: $it\n") }
    isNewUser?.also { append("\tisNewUser: $it\n") }
    firstVersion?.also { append("\tfirstVersion: $it\n") }
    payingCapacity?.also { append("\tpayingCapacity: $it\n") }
    paymentsCount?.also { append("\tpaymentsCount: $it\n") }
    paymentsSum?.also { append("\tpaymentsSum: $it\n") }
    subscriptionPaymentsCount?.also { append("\tsubscriptionPaymentsCount: $it\n") }
    subscriptionPaymentsSum?.also { append("\tsubscriptionPaymentsSum: $it\n") }
    subscriptionStatus?.also { append("\tsubscriptionStatus: $it\n") }
    channel?.also { append("\tchannel: $it\n") }
    campaign?.also { append("\tcampaign: $it\n") }
  }.toString().ifEmpty { "Empty failed" }
}
