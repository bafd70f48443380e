/*
 * Turns the two close outcomes into fixed ReferrerResult values and passes them to the wrapped
 * callback's onReferrerStateClose.
 */
package install.referrer

class ReferrerCloseListener(
    private val callback: ReferrerStateCallback
) : ReferrerCloseCallback {

    override fun closeWithOk() {
        callback.onReferrerStateClose(ReferrerResult.OkResult)
    }

    override fun closeWithDeveloperError() {
        callback.onReferrerStateClose(ReferrerResult.DeveloperErrorResult)
    }

}
