/*
 * Unit-checks the validation rules the SDK applies before accepting a call. Each rule returns the
 * accepted value, sometimes normalized, or null when the input is refused. Validator's exclusion
 * check reads Validator.configuration, which tests replace, and the After hook restores the
 * default so one test cannot leak into another. The cases mark the limits: 21 keys or values,
 * 256-character values and 65-character ids are refused.
 */
package com.devtodev.analytics.internal.validator

import app.people.ReservedKey
import app.values.PeopleValue
import com.devtodev.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.devtodev.analytics.external.analytics.DTDReferralProperty
import com.devtodev.analytics.internal.backend.ConfigEntry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import params.ParamsMap

@RunWith(RobolectricTestRunner::class)
class ValidatorRulesTest {
    /**
     * 73 characters, expected to be refused both as an event name and as a social network post
     * text.
     */
    private val long = "x".repeat(73)
    private val rules = ValidatorRules

    @After
    fun defaults() {
        // Validator.configuration is shared state, so it is reset after every test.
        Validator.configuration = ConfigEntry.setDefaultConfiguration()
    }

    @Test
    fun validatorChecksExclusionsAndIntervals() {
        // Listed names are excluded for their code; an empty list excludes the code even with a
        // null name.
        Validator.configuration = ConfigEntry(exclusions = mapOf("ce" to listOf("spam"), "cb" to emptyList()))
        assertTrue(Validator.isExcluded("ce", "spam") && Validator.isExcluded("cb", null))
        // Not excluded: a name missing from a non-empty list, a null name with a non-empty list,
        // and a code that is not in the map.
        assertFalse(Validator.isExcluded("ce", "ok") || Validator.isExcluded("ce", null) || Validator.isExcluded("rp", null))
        // Bounds are inclusive: 1 and 5 pass for the range 1 to 5, while 0 and 6 fail.
        assertTrue(Validator.inInterval("m", "v", 1, 1, 5) && Validator.inInterval("m", "v", 5, 1, 5))
        assertFalse(Validator.inInterval("m", "v", 0, 1, 5) || Validator.inInterval("m", "v", 6, 1, 5))
    }

    @Test
    fun customEvent() {
        assertEquals(CustomEventData("e", mapOf("a" to 1L)), rules.validateCustomEvent("e", mapOf("a" to 1L)))
        // A name made only of whitespace counts as empty.
        assertNull(rules.validateCustomEvent(" ", emptyMap()))
        assertNull(rules.validateCustomEvent(long, emptyMap()))
        // 21 parameters are refused.
        assertNull(rules.validateCustomEvent("e", (1..21).associate { "k$it" to it }))
        // Also refused: an empty key, a 256-character string value and a list value.
        assertNull(rules.validateCustomEvent("e", mapOf("" to 1)))
        assertNull(rules.validateCustomEvent("e", mapOf("a" to "v".repeat(256))))
        assertNull(rules.validateCustomEvent("e", mapOf("a" to listOf(1))))
    }

    @Test
    fun currencyRules() {
        // Amount 0 is refused, yet the amount is not part of the returned data.
        assertEquals(CurrencyAccrualData("gold", "quest"), rules.validateCurrencyAccrual("gold", 5, "quest"))
        assertNull(rules.validateCurrencyAccrual("", 5, "quest"))
        assertNull(rules.validateCurrencyAccrual("gold", 0, "quest"))
        assertNull(rules.validateCurrencyAccrual("gold", 5, ""))

        assertEquals(ParamsMap(mapOf("gold" to 3L)), rules.validateCurrentBalance(ParamsMap(mapOf("gold" to 3L))))
        // Refused balances: an empty map, 21 currencies, an empty currency name and a negative
        // amount.
        assertNull(rules.validateCurrentBalance(ParamsMap(emptyMap())))
        assertNull(rules.validateCurrentBalance(ParamsMap((1..21).associate { "c$it" to 1L })))
        assertNull(rules.validateCurrentBalance(ParamsMap(mapOf("" to 1L))))
        assertNull(rules.validateCurrentBalance(ParamsMap(mapOf("gold" to -1L))))

        val spent = ParamsMap(mapOf("gold" to 2L))
        assertEquals(VirtualCurrencyPaymentData("p", "t", spent), rules.validateVirtualCurrencyPayment("p", "t", 1, spent))
        assertNull(rules.validateVirtualCurrencyPayment("", "t", 1, spent))
        assertNull(rules.validateVirtualCurrencyPayment("p", "", 1, spent))
        // Amount 0 and an empty spent map are refused, as are an empty purchase id and an empty
        // type.
        assertNull(rules.validateVirtualCurrencyPayment("p", "t", 0, spent))
        assertNull(rules.validateVirtualCurrencyPayment("p", "t", 1, ParamsMap(emptyMap())))
    }

    @Test
    fun finishProgression() {
        // Positional arguments; the same object passes, and the name comes back as eventName.
        val ok = DTDFinishProgressionEventParameters(true, 30, mapOf("hp" to 1L), mapOf("xp" to 2L))
        assertEquals("lvl", rules.validateFinishProgressionEvent("lvl", ok)!!.eventName)
        assertNull(rules.validateFinishProgressionEvent("", ok))
        // Refused: a negative duration, an empty spent map and a negative earned amount.
        assertNull(rules.validateFinishProgressionEvent("lvl", DTDFinishProgressionEventParameters(duration = -1)))
        assertNull(rules.validateFinishProgressionEvent("lvl", DTDFinishProgressionEventParameters(spent = emptyMap())))
        assertNull(rules.validateFinishProgressionEvent("lvl", DTDFinishProgressionEventParameters(earned = mapOf("xp" to -2L))))
    }

    @Test
    fun paymentsAndAds() {
        // The currency code is upper-cased, so usd comes back as USD.
        assertEquals(PaymentData("o1", 0.99, "USD", "t"), rules.validateCurrencyPayment("RealCurrencyPayment", "o1", 0.99, "usd", "t"))
        assertNull(rules.validateCurrencyPayment("m", "", 1.0, "USD", "t"))
        assertNull(rules.validateCurrencyPayment("m", "o1", -1.0, "USD", "t"))
        // Refused: an empty order id, a negative price and a code that contains a digit.
        assertNull(rules.validateCurrencyPayment("m", "o1", 1.0, "US1", "t"))

        assertEquals(ValidateAdImpressionData("admob", 0.1, "USD", null), rules.validateAdImpression("admob", 0.1, "USD", null))
        assertNull(rules.validateAdImpression("", 0.1, "USD", null))
        // NaN revenue is refused, as is a currency given as a word; an empty string in the last
        // argument is refused, while null passes.
        assertNull(rules.validateAdImpression("admob", Double.NaN, "USD", null))
        assertNull(rules.validateAdImpression("admob", 0.1, "dollars", null))
        assertNull(rules.validateAdImpression("admob", 0.1, "USD", ""))

        assertEquals(SocialNetworkPostData("fb", "win"), rules.validateSocialNetworkPost("fb", "win"))
        assertNull(rules.validateSocialNetworkPost("", "win"))
        assertNull(rules.validateSocialNetworkPost("fb", long))
    }

    @Test
    fun referrerTutorialAndUserIds() {
        // A blank property is dropped and the rest is kept; a referrer whose only value is blank
        // is refused outright.
        assertEquals(mapOf(DTDReferralProperty.Source to "ads"),
            rules.validateReferrer(mapOf(DTDReferralProperty.Source to "ads", DTDReferralProperty.Term to " ")))
        assertNull(rules.validateReferrer(mapOf(DTDReferralProperty.Medium to "")))

        // Steps -3, -1 and positives pass unchanged, while 0 and -4 are refused.
        assertEquals(listOf(-3, -1, 1, 7), listOf(-3, -1, 1, 7).map { rules.validateTutorial(it) })
        assertNull(rules.validateTutorial(0))
        assertNull(rules.validateTutorial(-4))

        // An empty user id is accepted and comes back as an empty string, while 65 characters are
        // refused.
        assertEquals("", rules.validateUserId("setUserId", ""))
        assertNull(rules.validateUserId("setUserId", "u".repeat(65)))

        assertEquals(ReplaceUserIdData("a", "b"), rules.validateReplaceUserId("replaceUserId", "a", "b"))
        assertNull(rules.validateReplaceUserId("replaceUserId", "", "b"))
        assertNull(rules.validateReplaceUserId("replaceUserId", "a", "u".repeat(65)))
        // Replacing an id with the same id is refused.
        assertNull(rules.validateReplaceUserId("replaceUserId", "a", "a"))
    }

    @Test
    fun peopleRules() {
        val people = PeopleValidatorRules
        assertEquals("k", people.validateKey("get", "k"))
        assertNull(people.validateKey("get", ""))
        assertNull(people.validateKey("get", "k".repeat(65)))

        assertEquals(PeopleParameter("k", PeopleValue.StringValue("v")), people.validateSet("set", "k", PeopleValue.StringValue("v")))
        // An increment accepts a double but refuses a string, even a numeric one.
        assertNotNull(people.validateSet("increment", "k", PeopleValue.DoubleValue(1.5)))
        assertNull(people.validateSet("set", " ", PeopleValue.LongValue(1)))
        assertNull(people.validateSet("increment", "k", PeopleValue.StringValue("1")))
        assertNull(people.validateSet("set", "k", PeopleValue.StringValue("v".repeat(256))))

        // Each reserved key accepts only its own value type: Email takes a string, Age a long and
        // Tester a boolean, while Name, Gender and Cheater refuse the types shown.
        assertTrue(people.validateReservedValueType(ReservedKey.Email, PeopleValue.StringValue("a@b")))
        assertTrue(people.validateReservedValueType(ReservedKey.Age, PeopleValue.LongValue(30)))
        assertTrue(people.validateReservedValueType(ReservedKey.Tester, PeopleValue.BooleanValue(true)))
        assertFalse(people.validateReservedValueType(ReservedKey.Name, PeopleValue.LongValue(1)))
        assertFalse(people.validateReservedValueType(ReservedKey.Gender, PeopleValue.StringValue("f")))
        assertFalse(people.validateReservedValueType(ReservedKey.Cheater, PeopleValue.LongValue(1)))

        // Empty keys and repeats are dropped, and first-seen order is kept.
        assertEquals(listOf("a", "b"), people.validateUnset("unset", listOf("a", "", "b", "a")))
    }
}
