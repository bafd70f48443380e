/*
 * Tells payments made with real money apart from subscription payments.
 */
package payments

enum class PaymentType { RealCurrencyPayment, SubscriptionPayment }
