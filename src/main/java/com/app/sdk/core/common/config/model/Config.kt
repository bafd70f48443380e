package com.app.sdk.core.common.config.model

/** The settings the SDK was initialized with. */
class Config(override val appKey: String, override val serverUrl: String) : ConfigInfo
