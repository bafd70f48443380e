package app.people

import app.values.PeopleValue
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.queue.QueueManager
import com.devtodev.analytics.internal.validator.PeopleValidatorRules
import com.devtodev.analytics.internal.validator.Validator

/** Routes people (user profile) calls onto the incoming queue, validates them and passes them to [backend]. */
class PeopleService {
    /** Backend; null until the SDK is initialized. */
    var backend: PeopleBackend? = null

    /**
     * Logs an error and returns false while backend is null.
     */
    private fun isInitialized(method: String): Boolean {
        val initialized = backend != null
        if (!initialized) Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!")
        return initialized
    }

    /** Validates [key] and [value] for [methodName] and sets the value. */
    fun setParameter(methodName: String, key: String, value: PeopleValue) = QueueManager.runIncoming {
        // A null result from validateSet skips the call. With a null backend the value is dropped
        // without logging.
        PeopleValidatorRules.validateSet(methodName, key, value)?.let { backend?.setValue(it.key, it.peopleParameter) }
    }

    /** Resolves reserved key names case-insensitively, validates the key and passes the stored value to
     * [completionHandler], or null if the key is invalid. */
    fun getParameter(methodName: String, key: String, completionHandler: (PeopleValue?) -> Unit) = QueueManager.runIncoming {
        // Reserved names match case-insensitively, e.g. "EMAIL" becomes "email"; other keys pass
        // unchanged.
        val resolvedKey = ReservedKey.values().firstOrNull { it.value.equals(key, ignoreCase = true) }?.value ?: key
        val validatedKey = PeopleValidatorRules.validateKey("getValue", resolvedKey)
        // An invalid key still answers the handler with null, but with a null backend the handler
        // is never called.
        if (validatedKey != null) backend?.getValue(validatedKey, completionHandler) else completionHandler(null)
    }

    /** Increments [key] by [value] unless the key is invalid, excluded or a reserved key with a wrong value type. */
    fun increment(key: String, value: PeopleValue) = QueueManager.runIncoming {
        // Unlike set and getParameter, this logs and stops when the backend is null.
        if (!isInitialized("increment")) return@runIncoming
        val resolved = ReservedKey.values().firstOrNull { it.value.equals(key, ignoreCase = true) }
        val validated = if (resolved != null) {
            // A reserved key with the wrong value type is dropped before validateSet runs.
            if (PeopleValidatorRules.validateReservedValueType(resolved, value)) {
                val parameter = PeopleValidatorRules.validateSet("increment", resolved.value, value)
                // Keys excluded under "pe" are dropped even when validation passes.
                if (!Validator.isExcluded("pe", resolved.value)) parameter else null
            } else null
        } else {
            val parameter = PeopleValidatorRules.validateSet("increment", key, value)
            if (!Validator.isExcluded("pe", key)) parameter else null
        }
        if (validated != null) backend?.increment(validated.key, validated.peopleParameter)
    }

    /** Sets [key] to [value]; reserved keys must have a valid value type. */
    fun set(key: String, value: PeopleValue) = QueueManager.runIncoming {
        val reserved = ReservedKey.values().firstOrNull { it.value.equals(key, ignoreCase = true) }
        (if (reserved != null) {
            // return@runIncoming leaves only the queued block; nothing is set.
            if (!PeopleValidatorRules.validateReservedValueType(reserved, value)) return@runIncoming
            PeopleValidatorRules.validateSet("set", reserved.value, value)
        } else {
            PeopleValidatorRules.validateSet("set", key, value)
        })?.let { backend?.setValue(it.key, it.peopleParameter) }
    }

    companion object {
        /**
         * Lets the action classes reuse the private check and its error log.
         */
        fun isInitialized(service: PeopleService, method: String): Boolean = service.isInitialized(method)
    }
}
