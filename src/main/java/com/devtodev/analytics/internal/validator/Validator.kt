/*
 * Holds the configuration the server sent and checks events against it. The property is volatile,
 * so a replacement made on one thread is seen by reads on the others.
 */
package com.devtodev.analytics.internal.validator

import com.devtodev.analytics.internal.backend.ConfigEntry
import com.devtodev.analytics.internal.logger.Logger

/** Checks against the current configuration that the server sent. */
object Validator {
    @Volatile
    var configuration: ConfigEntry = ConfigEntry.setDefaultConfiguration()

    /** True when the configuration excludes the event [code], whole or for this [name]. */
    fun isExcluded(code: String, name: Any?): Boolean {
        // A code missing from the exclusions is never excluded.
        val names = configuration.exclusions[code] ?: return false
        // An empty name list excludes every event of the code. Otherwise the name's string form
        // must be in the list, and a null name is not excluded.
        val excluded = names.isEmpty() || (name != null && name.toString() in names)
        if (excluded) Logger.warning("The event [$code${name?.let { ": $it" } ?: ""}] is excluded by the configuration")
        return excluded
    }

    /** True when [value] lies in [min]..[max]; otherwise logs the reject. */
    fun inInterval(method: String, what: String, value: Long, min: Long, max: Long): Boolean {
        val inside = value in min..max
        if (!inside) Logger.error("In the $method method: $what ($value) must be between $min and $max")
        return inside
    }

    /**
     * Widens to Long, so both overloads share one check and one message.
     */
    fun inInterval(method: String, what: String, value: Int, min: Int, max: Int): Boolean =
        inInterval(method, what, value.toLong(), min.toLong(), max.toLong())
}
