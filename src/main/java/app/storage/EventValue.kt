/*
 * The column kinds a stored value can take. BytesValue alone is not a data class, so two instances
 * are equal only when they are the same object.
 */
package app.storage

/** One stored value, typed as the column it goes to or comes from. */
sealed class EventValue {
    data class IntValue(val value: Int) : EventValue()
    data class LongValue(val value: Long) : EventValue()
    data class DoubleValue(val value: Double) : EventValue()
    data class BooleanValue(val value: Boolean) : EventValue()
    data class StringValue(val value: String) : EventValue()
    class BytesValue(val value: ByteArray) : EventValue()
    data class NullableLongValue(val value: Long?) : EventValue()
    data class FloatValue(val value: Float) : EventValue()
    data class NullableStringValue(val value: String?) : EventValue()
}
