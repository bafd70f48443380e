package com.devtodev.analytics.internal.logger

import android.util.Log

/** The SDK's log: every message goes to android.util.Log under one tag. */
object Logger {
    private const val TAG = "AnalyticsSDK"

    fun error(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
    }

    fun warning(message: String) {
        Log.w(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun debug(message: String, throwable: Throwable? = null) {
        Log.d(TAG, message, throwable)
    }
}
