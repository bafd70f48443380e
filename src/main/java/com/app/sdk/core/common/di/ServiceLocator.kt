package com.app.sdk.core.common.di

import com.app.sdk.core.common.config.model.Config
import lib.shared.platform.api.common.data.DataSource

/** What the SDK registered at initialize for its background jobs. */
object ServiceLocator {
    @Volatile
    private var config: Config? = null

    @Volatile
    private var dataSource: DataSource? = null

    /** Called by initialize; a later start replaces both. */
    fun register(config: Config, dataSource: DataSource) {
        this.config = config
        this.dataSource = dataSource
    }

    fun provideConfig(): Config = checkNotNull(config) { "The SDK is not initialized" }
    fun provideDataSource(): DataSource = checkNotNull(dataSource) { "The SDK is not initialized" }
}
