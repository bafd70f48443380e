package com.app.sdk.core.common.di

import com.app.sdk.core.common.config.model.Config
import lib.shared.platform.api.common.data.DataSource

object ServiceLocator {
    fun provideConfig(): Config = TODO("background jobs issue")
    fun provideDataSource(): DataSource = TODO("background jobs issue")
}
