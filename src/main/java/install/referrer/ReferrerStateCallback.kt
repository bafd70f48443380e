/*
 * onReferrerState gets handled states; onReferrerStateClose gets close outcomes from
 * ReferrerCloseListener.
 */
package install.referrer

interface ReferrerStateCallback {

    fun onReferrerState(referrerResult: ReferrerResult)

    fun onReferrerStateClose(referrerResult: ReferrerResult)

}
