/*
 * The self type H lets withTime return the implementing type rather than the interface.
 */
package com.app.sdk.core.util.history

/** A value stamped with a time; [withTime] gives the same value at another time. */
interface TimedEntry<T, H : TimedEntry<T, H>> {
    val value: T
    fun withTime(time: Long): H
}
