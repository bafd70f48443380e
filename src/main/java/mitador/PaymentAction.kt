/*
 * Handles both payment kinds in one action. The payment type picks the method name for the
 * not-initialized log, the label passed to currency-payment validation and the exclusion key. The
 * validated data and the type then go to the sink's trackPayment.
 */
package mitador

import com.devtodev.analytics.internal.validator.Validator
import com.devtodev.analytics.internal.validator.ValidatorRules
import payments.PaymentType

/** Validates and tracks a real currency or subscription payment, chosen by [paymentType]. */
internal class PaymentAction(
    private val facade: AnalyticsFacade,
    private val paymentType: PaymentType,
    private val purchaseId: String,
    private val price: Double,
    private val currency: String,
    private val transactionData: String,
) : () -> Unit {
    override fun invoke() {
        val sink = facade.sink
        if (sink == null) {
            // Logging uses the public method name that matches the payment type.
            when (paymentType) {
                PaymentType.RealCurrencyPayment -> facade.logNotInitialized("realCurrencyPayment")
                PaymentType.SubscriptionPayment -> facade.logNotInitialized("subscriptionPayment")
            }
            return
        }
        // The two branches differ only in the validation label string and the exclusion key. A
        // null validation result or an exclusion ends the call without tracking.
        when (paymentType) {
            PaymentType.RealCurrencyPayment -> {
                val data = ValidatorRules.validateCurrencyPayment(
                    "RealCurrencyPayment", purchaseId, price, currency, transactionData,
                ) ?: return
                if (Validator.isExcluded("rp", null)) return
                sink.trackPayment(data, paymentType)
            }
            PaymentType.SubscriptionPayment -> {
                val data = ValidatorRules.validateCurrencyPayment(
                    "SubscriptionPayment", purchaseId, price, currency, transactionData,
                ) ?: return
                if (Validator.isExcluded("sbs", null)) return
                sink.trackPayment(data, paymentType)
            }
        }
    }
}
