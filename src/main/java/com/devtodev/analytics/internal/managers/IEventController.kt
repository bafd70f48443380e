package com.devtodev.analytics.internal.managers

import app.report.Record
import experiments.ExperimentMarker

/** What the A/B module steers in the core: the event provider, the frozen event and report sending. */
interface IEventController {
    fun setEventProvider(provider: ((Record) -> Unit)?)
    fun getEventProvider(): ((Record) -> Unit)?
    fun setExperimentMarker(marker: ExperimentMarker?)
    fun freezeEvent(event: Record)
    fun clearFreezedEvent()
    fun startReportSending()
    fun stopReportSending()
    fun isReportSendingEnable(): Boolean
}
