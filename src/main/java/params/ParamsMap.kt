package params

/** Resource or currency names with their amounts. */
data class ParamsMap(val params: Map<String, Long>)
