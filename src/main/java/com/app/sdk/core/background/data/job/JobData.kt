package com.app.sdk.core.background.data.job

/** What a background job was scheduled with: its id. */
class JobData(val jobId: Int)
