/*
 * Validates the arguments of the public tracking calls before they reach the analytics core. Each
 * validate function runs its checks in order and stops at the first failure. reject logs that
 * failure as an error of the named method and answers null. A non-null answer is the checked data,
 * sometimes normalized. Shared helpers check names against a length limit and resource maps
 * against size, key and amount rules. The parameter count limit is read from the current server
 * configuration.
 */
package com.devtodev.analytics.internal.validator

import com.devtodev.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.devtodev.analytics.external.analytics.DTDReferralProperty
import com.devtodev.analytics.internal.logger.Logger
import params.ParamsMap

/** The rules of the public calls: each answers the validated data, or null after logging why. */
object ValidatorRules {
    const val MAX_NAME_LENGTH = 72
    const val MAX_KEY_LENGTH = 32
    const val MAX_STRING_VALUE_LENGTH = 255
    const val MAX_USER_ID_LENGTH = 64
    /**
     * Matches the whole string, so only exactly three ASCII letters pass: "usd" passes and is
     * uppercased later, and "US$" fails.
     */
    private val currencyCode = Regex("[A-Za-z]{3}")

    fun notifyThatMethodExecutionWasCanceled(method: String) =
        Logger.warning("The $method method execution was canceled")

    /**
     * Returning Nothing? lets a reject stand for null in any nullable return type.
     */
    private fun reject(method: String, why: String): Nothing? {
        Logger.error("In the $method method an error has occurred: $why")
        return null
    }

    /** A name that is not blank and at most [max] characters long. */
    private fun name(method: String, what: String, value: String, max: Int = MAX_NAME_LENGTH): String? = when {
        // Blank catches empty and whitespace-only values. With the default max, a 72-character
        // name passes and a 73-character one fails.
        value.isBlank() -> reject(method, "$what is empty")
        value.length > max -> reject(method, "$what [$value] is longer than $max characters")
        else -> value
    }

    private fun resources(method: String, what: String, resources: Map<String, Long>, max: Int): Map<String, Long>? {
        // An empty map is rejected, so a balance or payment needs at least one resource.
        if (resources.isEmpty()) return reject(method, "$what is empty")
        // At every call site here, max is the configured eventParamsCount.
        if (resources.size > max) return reject(method, "$what has more than $max entries")
        // Keys share the 32-character limit of parameter keys, and the first bad entry ends the
        // check.
        resources.forEach { (key, amount) ->
            name(method, "A key of $what", key, MAX_KEY_LENGTH) ?: return null
            // A zero amount passes; only negative amounts are rejected.
            if (amount < 0) return reject(method, "The amount of [$key] is negative")
        }
        return resources
    }

    fun validateCustomEvent(eventName: String, params: Map<String, Any>): CustomEventData? {
        val method = "customEvent"
        val name = name(method, "The event name", eventName) ?: return null
        // Read from the configuration on each call, so a new configuration applies at once.
        val limit = Validator.configuration.eventParamsCount
        if (params.size > limit) return reject(method, "The event [$name] has more than $limit parameters")
        // Values may be strings of up to 255 characters or Int, Long, Double, Float or Boolean.
        // Any other type, nested maps included, rejects the whole event.
        params.forEach { (key, value) ->
            name(method, "A parameter key", key, MAX_KEY_LENGTH) ?: return null
            when (value) {
                is String -> if (value.length > MAX_STRING_VALUE_LENGTH) return reject(method, "The value of [$key] is longer than $MAX_STRING_VALUE_LENGTH characters")
                is Int, is Long, is Double, is Float, is Boolean -> Unit
                else -> return reject(method, "The value of [$key] is of an unsupported type")
            }
        }
        return CustomEventData(name, params)
    }

    fun validateCurrencyAccrual(currencyName: String, amount: Long, source: String): CurrencyAccrualData? {
        val method = "currencyAccrual"
        val currency = name(method, "The currency name", currencyName, MAX_KEY_LENGTH) ?: return null
        // Zero and negative amounts are rejected here, unlike resource amounts, where zero passes.
        if (amount <= 0) return reject(method, "The amount must be positive")
        val validSource = name(method, "The source", source) ?: return null
        return CurrencyAccrualData(currency, validSource)
    }

    fun validateCurrentBalance(balance: ParamsMap): ParamsMap? =
        resources("currentBalance", "The balance", balance.params, Validator.configuration.eventParamsCount)?.let { ParamsMap(it) }

    fun validateVirtualCurrencyPayment(purchaseId: String, purchaseType: String, amount: Long, resources: ParamsMap): VirtualCurrencyPaymentData? {
        val method = "virtualCurrencyPayment"
        val id = name(method, "The purchase id", purchaseId) ?: return null
        val type = name(method, "The purchase type", purchaseType) ?: return null
        if (amount <= 0) return reject(method, "The purchase amount must be positive")
        val spent = resources(method, "The resources", resources.params, Validator.configuration.eventParamsCount) ?: return null
        return VirtualCurrencyPaymentData(id, type, ParamsMap(spent))
    }

    fun validateFinishProgressionEvent(eventName: String, parameters: DTDFinishProgressionEventParameters): FinishProgressionData? {
        val method = "finishProgressionEvent"
        val name = name(method, "The progression name", eventName) ?: return null
        // A missing duration counts as 0 and passes.
        if ((parameters.duration ?: 0) < 0) return reject(method, "The duration is negative")
        val limit = Validator.configuration.eventParamsCount
        // Spent and earned maps are optional. When present, each goes through the same resource
        // rules, and a reject ends the call.
        parameters.spent?.let { resources(method, "The spent resources", it, limit) ?: return null }
        parameters.earned?.let { resources(method, "The earned resources", it, limit) ?: return null }
        return FinishProgressionData(name, parameters)
    }

    /**
     * Unlike the other validators, this one takes the method name from its caller, so one set of
     * checks logs under the caller's name.
     */
    fun validateCurrencyPayment(method: String, purchaseId: String, price: Double, currency: String, transactionData: String): PaymentData? {
        val id = name(method, "The order id", purchaseId) ?: return null
        // The NaN test comes first because NaN < 0 is false and would otherwise pass; a price of 0
        // is accepted.
        if (price.isNaN() || price < 0) return reject(method, "The price must not be negative")
        if (!currencyCode.matches(currency)) return reject(method, "The currency code [$currency] is not three letters")
        // E.g. "eur" is stored as "EUR".
        return PaymentData(id, price, currency.uppercase(), transactionData)
    }

    fun validateAdImpression(source: String, revenue: Double, currency: String, network: String?): ValidateAdImpressionData? {
        val method = "adImpression"
        val validSource = name(method, "The source", source) ?: return null
        if (revenue.isNaN() || revenue < 0) return reject(method, "The revenue must not be negative")
        if (!currencyCode.matches(currency)) return reject(method, "The currency code [$currency] is not three letters")
        // A null network is accepted; a network that is given must be a non-blank name of at most
        // 72 characters.
        network?.let { name(method, "The network", it) ?: return null }
        return ValidateAdImpressionData(validSource, revenue, currency.uppercase(), network)
    }

    fun validateSocialNetworkPost(socialNetwork: String, reason: String): SocialNetworkPostData? {
        val method = "socialNetworkPost"
        val network = name(method, "The social network", socialNetwork, MAX_KEY_LENGTH) ?: return null
        val validReason = name(method, "The reason", reason) ?: return null
        return SocialNetworkPostData(network, validReason)
    }

    /** Empty values are dropped; a map left empty is rejected. */
    fun validateReferrer(properties: Map<DTDReferralProperty, String>): Map<DTDReferralProperty, String>? {
        // Blank values and values over 255 characters are both dropped; e.g. {A: "ads", B: " "}
        // keeps only A.
        val valid = properties.filterValues { it.isNotBlank() && it.length <= MAX_STRING_VALUE_LENGTH }
        return valid.ifEmpty { reject("referrer", "No referrer property has a usable value") }
    }

    /** Tutorial steps: -1 start, -2 finish, -3 skipped, then 1 and up. */
    fun validateTutorial(step: Int): Int? =
        if (step >= -3 && step != 0) step else reject("tutorial", "The step [$step] is neither a step from 1 up nor -1, -2, -3")

    /** An empty id clears the user id. */
    fun validateUserId(method: String, userId: String): String? =
        if (userId.length > MAX_USER_ID_LENGTH) reject(method, "The user id is longer than $MAX_USER_ID_LENGTH characters") else userId

    /**
     * Both ids must be non-blank and at most 64 characters, whereas validateUserId accepts an
     * empty id.
     */
    fun validateReplaceUserId(method: String, previousUserId: String, userId: String): ReplaceUserIdData? {
        val previous = name(method, "The previous user id", previousUserId, MAX_USER_ID_LENGTH) ?: return null
        val next = name(method, "The user id", userId, MAX_USER_ID_LENGTH) ?: return null
        // The comparison is exact, so ids that differ only in case pass.
        if (previous == next) return reject(method, "The user ids are the same")
        return ReplaceUserIdData(previous, next)
    }
}
