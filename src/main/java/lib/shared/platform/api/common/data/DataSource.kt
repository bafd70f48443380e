package lib.shared.platform.api.common.data

/** The stored reports a background job delivers. */
interface DataSource
