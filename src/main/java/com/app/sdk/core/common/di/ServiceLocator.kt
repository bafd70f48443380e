/*
 * Holds the context, config and data source that initialize registers, so background jobs started
 * by the system can reach them. The fields are volatile, so another thread sees the latest
 * registration. Each provider throws IllegalStateException until register has run, and runJob
 * treats that as a failure worth retrying.
 */
package com.app.sdk.core.common.di

import android.content.Context
import com.app.sdk.core.common.config.model.Config
import lib.shared.platform.api.common.data.DataSource

/** What the SDK registered at initialize for its background jobs. */
object ServiceLocator {
    @Volatile
    private var context: Context? = null

    @Volatile
    private var config: Config? = null

    @Volatile
    private var dataSource: DataSource? = null

    /** Called by initialize; a later start replaces all three. */
    fun register(context: Context, config: Config, dataSource: DataSource) {
        // Keeps the application context, so an Activity passed in is not held.
        this.context = context.applicationContext
        this.config = config
        this.dataSource = dataSource
    }

    /** The application context the jobs are scheduled from. */
    fun provideContext(): Context = checkNotNull(context) { NOT_INITIALIZED }
    fun provideConfig(): Config = checkNotNull(config) { NOT_INITIALIZED }
    fun provideDataSource(): DataSource = checkNotNull(dataSource) { NOT_INITIALIZED }

    private const val NOT_INITIALIZED = "The SDK is not initialized"
}
