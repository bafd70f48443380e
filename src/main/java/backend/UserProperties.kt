package backend

/**
 * User properties.
 *
 * @property country The user's country
 */
data class UserProperties(
  var country: String? = null,
)
