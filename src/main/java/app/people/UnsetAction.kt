package app.people

import com.devtodev.analytics.internal.validator.PeopleValidatorRules

/** Stored action for unset(): resolves reserved key names, validates the keys and unsets them. */
class UnsetAction(val service: PeopleService, val keys: List<String>) : () -> Unit {
    override fun invoke() {
        if (!PeopleService.isInitialized(service, "unset")) return
        // Reserved names match case-insensitively and take their canonical form, e.g. "Phone"
        // becomes "phone"; other keys pass unchanged.
        val sanitized = keys.map { key -> ReservedKey.values().firstOrNull { it.value.equals(key, ignoreCase = true) }?.value ?: key }
        // Only the keys returned by validateUnset are unset.
        val validated = PeopleValidatorRules.validateUnset("unset", sanitized)
        service.backend?.unset(validated)
    }
}
