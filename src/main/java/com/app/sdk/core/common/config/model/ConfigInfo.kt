package com.app.sdk.core.common.config.model

/** The start settings a background job runs with. */
interface ConfigInfo {
    /** The app key the reports go out under. */
    val appKey: String

    /** The base URL of the server the reports go to. */
    val serverUrl: String
}
