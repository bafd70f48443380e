package app.people

/** Reserved people keys; [value] is the key's canonical name. */
enum class ReservedKey(val value: String) { Name("name"), Email("email"), Phone("phone"), Photo("photo"), Gender("gender"), Age("age"), Cheater("cheater"), Tester("tester") }
