/*
 * Immutable holders that the validators answer with, so a non-null result means the checks passed
 * and its fields are the checked values.
 */
package com.devtodev.analytics.internal.validator

import app.values.PeopleValue
import com.devtodev.analytics.external.analytics.DTDFinishProgressionEventParameters
import params.ParamsMap

data class CustomEventData(val name: String, val params: Map<String, Any>)

data class CurrencyAccrualData(val currencyName: String, val source: String)

data class VirtualCurrencyPaymentData(val purchaseId: String, val purchaseType: String, val boundedResources: ParamsMap)

data class FinishProgressionData(val eventName: String, val parameters: DTDFinishProgressionEventParameters)

/**
 * currency holds the uppercased three-letter code that validateCurrencyPayment produced.
 */
data class PaymentData(val purchaseId: String, val price: Double, val currency: String, val transactionData: String)

data class ReplaceUserIdData(val prevUserName: String, val userName: String)

data class ValidateAdImpressionData(val source: String, val revenue: Double, val currency: String, val network: String?)

data class SocialNetworkPostData(val socialNetwork: String, val reason: String)

/**
 * Built by PeopleValidatorRules.validateSet with the checked key.
 */
data class PeopleParameter(val key: String, val peopleParameter: PeopleValue)
