/*
 * Validates people card input before it is stored. Keys must be non-blank and at most 64
 * characters, string values at most 255, increment takes only numbers, and each reserved key takes
 * one value type. Every check logs its reason through Logger and answers null or false on a
 * reject, so callers only need to test the result.
 */
package com.devtodev.analytics.internal.validator

import app.people.ReservedKey
import app.values.PeopleValue
import com.devtodev.analytics.internal.logger.Logger

/** The rules of the people card: keys, value types, and the types the reserved keys take. */
object PeopleValidatorRules {
    const val MAX_KEY_LENGTH = 64
    const val MAX_STRING_VALUE_LENGTH = 255

    /**
     * Blank covers both empty and whitespace-only keys; a 64-character key passes and a
     * 65-character key does not.
     */
    fun validateKey(method: String, key: String): String? = when {
        key.isBlank() -> null.also { Logger.error("In the $method method an error has occurred: the key is empty") }
        key.length > MAX_KEY_LENGTH -> null.also { Logger.error("In the $method method an error has occurred: the key [$key] is longer than $MAX_KEY_LENGTH characters") }
        else -> key
    }

    /** A valid key with a value that fits; increment takes numbers only. */
    fun validateSet(method: String, key: String, value: PeopleValue): PeopleParameter? {
        val validKey = validateKey(method, key) ?: return null
        // Only the increment method is limited to LongValue and DoubleValue; the other methods
        // take any value type.
        if (method == "increment" && value !is PeopleValue.LongValue && value !is PeopleValue.DoubleValue) {
            Logger.error("In the $method method an error has occurred: the value of [$key] is not a number")
            return null
        }
        // Only string values have a length limit here.
        if (value is PeopleValue.StringValue && value.value.length > MAX_STRING_VALUE_LENGTH) {
            Logger.error("In the $method method an error has occurred: the value of [$key] is longer than $MAX_STRING_VALUE_LENGTH characters")
            return null
        }
        return PeopleParameter(validKey, value)
    }

    /** Name, email, phone and photo are strings; gender and age numbers; cheater and tester booleans. */
    fun validateReservedValueType(key: ReservedKey, value: PeopleValue): Boolean {
        val valid = when (key) {
            ReservedKey.Name, ReservedKey.Email, ReservedKey.Phone, ReservedKey.Photo -> value is PeopleValue.StringValue
            ReservedKey.Gender, ReservedKey.Age -> value is PeopleValue.LongValue
            ReservedKey.Cheater, ReservedKey.Tester -> value is PeopleValue.BooleanValue
        }
        // The log names the key by its value field rather than by its enum name.
        if (!valid) Logger.error("The reserved key [${key.value}] does not take a value of this type")
        return valid
    }

    /** The valid keys, each once. */
    fun validateUnset(method: String, keys: List<String>): List<String> =
        keys.mapNotNull { validateKey(method, it) }.distinct()
}
