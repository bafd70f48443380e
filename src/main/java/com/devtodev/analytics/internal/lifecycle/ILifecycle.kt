package com.devtodev.analytics.internal.lifecycle

/** The app going to the foreground or the background. */
interface ILifecycle {
    fun onEnterForeground()
    fun onEnterBackground()
}
