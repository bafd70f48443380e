/*
 * Row helpers. value unwraps a SelectRecords cell's EventValue into its plain value so callers can
 * cast it with as. idParam builds the LongValue parameter used both as a filter and as a written
 * id column.
 */
package com.devtodev.analytics.internal.services

import app.storage.EventValue
import app.storage.SelectRecords
import com.devtodev.analytics.internal.storage.EventParam

/** The plain value of column [name] in this row: null for a null cell or a column not read. */
internal fun SelectRecords.value(name: String): Any? = when (val v = findValue(name)) {
    is EventValue.IntValue -> v.value
    is EventValue.LongValue -> v.value
    is EventValue.DoubleValue -> v.value
    is EventValue.BooleanValue -> v.value
    is EventValue.StringValue -> v.value
    is EventValue.BytesValue -> v.value
    is EventValue.NullableLongValue -> v.value
    is EventValue.FloatValue -> v.value
    is EventValue.NullableStringValue -> v.value
    null -> null
}

/** A filter or value of one row id column. */
internal fun idParam(name: String, id: Long) = EventParam(name, EventValue.LongValue(id))
