package people

/** The user's side of an audience check: level and people card values. */
class PeopleInfo(val level: Int, val version: Int, val parameters: Map<String, Any>, val tag: String?)
