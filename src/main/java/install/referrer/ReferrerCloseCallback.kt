/*
 * Reports how closing the install referrer connection ended.
 */
package install.referrer

/** The outcome of ending the referrer connection. */
interface ReferrerCloseCallback {
    fun closeWithOk()

    fun closeWithDeveloperError()
}
