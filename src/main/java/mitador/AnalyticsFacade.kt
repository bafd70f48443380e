package mitador

import com.devtodev.analytics.internal.backend.ConfigEntry
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.lifecycle.ILifecycle
import com.devtodev.analytics.internal.queue.QueueManager
import com.devtodev.analytics.internal.validator.Validator
import com.devtodev.analytics.internal.validator.ValidatorRules
import params.ParamsMap

/**
 * Forwards calls to the current [sink], logging an error while the SDK is not initialized.
 */
internal class AnalyticsFacade {
    /** The initialized core, or null while the SDK is not initialized. */
    var sink: EventSink? = null

    /** Forwards foreground/background transitions to the [sink] on the incoming queue. */
    val lifecycleListener = LifecycleListener()

    /** Event parameter limit of the current sink, or of the default configuration without one. */
    fun eventParamsCount(): Int = sink?.eventParamsCount
        ?: ConfigEntry.setDefaultConfiguration().eventParamsCount

    /**
     * Both hooks read sink when the queued task runs, not when it is posted. A sink that is still
     * null at that point is skipped without logging.
     */
    inner class LifecycleListener : ILifecycle {
        override fun onEnterForeground() {
            QueueManager.runIncoming { sink?.startActivity() }
        }

        override fun onEnterBackground() {
            QueueManager.runIncoming { sink?.stopActivity() }
        }
    }

    /**
     * The error is logged with a null second argument, and the message embeds the method name.
     */
    fun logNotInitialized(method: String) = Logger.error(
        "In the $method method an error has occurred: The SDK is not initialized yet!",
        null,
    )

    /** Tells the sink that an event went into the buffer outside its own track calls. */
    fun onEventAdded() {
        sink?.onEventAdded()
    }

    /**
     * The sink is read inside the queued task, so the check reflects the state when the task runs.
     */
    fun flushBufferedEvents() = QueueManager.runIncoming {
        val sink = this.sink
        if (sink == null) logNotInitialized("sendBufferedEvents") else sink.sendBufferedEvents()
    }

    /** Validates and tracks a virtual currency payment on the incoming queue. */
    fun reportVirtualPayment(
        purchaseId: String,
        purchaseType: String,
        count: Int,
        resources: Map<String, Int>,
    ) {
        QueueManager.runIncoming {
            val sink = this.sink
            if (sink == null) {
                logNotInitialized("virtualCurrencyPayment")
            } else {
                // The count is widened to Long once. This same value goes to the validator and to
                // the tracker.
                val amount = count.toLong()
                val data = ValidatorRules.validateVirtualCurrencyPayment(
                    purchaseId,
                    purchaseType,
                    amount,
                    ParamsMap(resources.mapValues { it.value.toLong() }.toMutableMap()),
                ) ?: return@runIncoming
                if (Validator.isExcluded("vp", purchaseId)) return@runIncoming
                // The purchase id, type and resources come from the validated data. The amount is
                // the local value, not one read back from data.
                sink.trackVirtualCurrencyPayment(
                    data.purchaseId,
                    data.purchaseType,
                    amount,
                    data.boundedResources,
                )
            }
        }
    }
}
