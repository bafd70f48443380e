package app.people

import app.values.PeopleValue

/**
 * Backend for people (user profile) properties.
 */
public interface PeopleBackend {
    /** Sets [key] to [value] for the current user (a well-known `ReservedKey` name or a custom key). */
    public fun setValue(key: String, value: PeopleValue)
    /** Increments the numeric profile [key] by [value]. */
    public fun increment(key: String, value: PeopleValue)
    /** Passes the stored value for [key] to [completionHandler]. */
    public fun getValue(key: String, completionHandler: (PeopleValue?) -> Unit)
    /** Unsets every key in [keys]. */
    public fun unset(keys: List<String>)
    /** Clears all user data. */
    public fun clearUser()
}
