package com.app.sdk.core.common.config.model

/** The start settings a background job runs with. */
interface ConfigInfo
