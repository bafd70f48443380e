package com.app.sdk.core.background.data.job

/** What a background job was scheduled with. */
class JobData
