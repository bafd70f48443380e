package com.devtodev.analytics.internal.storage

import app.storage.EventValue

/** A column name with its value: a row to write, a row read, or a filter. */
data class EventParam(val name: String, val value: EventValue)
