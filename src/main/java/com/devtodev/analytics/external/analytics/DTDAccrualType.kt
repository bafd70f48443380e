/*
 * The two accrual kinds currencyAccrual accepts: Earned or Bought.
 */
package com.devtodev.analytics.external.analytics

enum class DTDAccrualType { Earned, Bought }
