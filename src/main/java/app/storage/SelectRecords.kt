/*
 * Holds one decoded row; findValue returns the first value with that name, or null.
 */
package app.storage

import com.devtodev.analytics.internal.storage.EventParam

data class SelectRecords(
    val data: List<EventParam>
) {

    fun findValue(name: String): EventValue? =
        data.firstOrNull { p -> p.name == name }?.value
}
