/*
 * Copies a list of typed params into ContentValues for an insert or update, picking the put
 * overload from each value's type.
 */
package app.storage

import android.content.ContentValues

import com.devtodev.analytics.internal.storage.EventParam

fun ContentValues.putParams(params: List<EventParam>): ContentValues {
    // Each name is a key, so a repeated name keeps only the last value; a null nullable value is
    // stored as SQL NULL.
    params.forEach { param ->
        when (val value = param.value) {
            is EventValue.IntValue -> put(param.name, value.value)
            is EventValue.LongValue -> put(param.name, value.value)
            is EventValue.DoubleValue -> put(param.name, value.value)
            is EventValue.BooleanValue -> put(param.name, value.value)
            is EventValue.StringValue -> put(param.name, value.value)
            is EventValue.BytesValue -> put(param.name, value.value)
            is EventValue.NullableLongValue -> put(param.name, value.value)
            is EventValue.FloatValue -> put(param.name, value.value)
            is EventValue.NullableStringValue -> put(param.name, value.value)
        }
    }
    return this
}
