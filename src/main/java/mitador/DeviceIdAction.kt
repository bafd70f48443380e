package mitador

/** Passes the device id to the callback, or an empty string while the SDK is not initialized. */
internal class DeviceIdAction(
    private val facade: AnalyticsFacade,
    private val deviceIdCallback: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val sink = facade.sink
        if (sink == null) {
            // The callback still receives an empty string, before the error is logged.
            deviceIdCallback("")
            facade.logNotInitialized("getDeviceId")
        } else {
            sink.getDeviceId(deviceIdCallback)
        }
    }
}
