/*
 * Parses the install referrer query string into referrer properties and hands them to
 * ReferrerAction.
 */
package install.referrer

import com.devtodev.analytics.external.analytics.DTDReferralProperty
import com.devtodev.analytics.internal.logger.Logger
import mitador.AnalyticsFacade
import mitador.ReferrerAction
import java.net.URLDecoder

/**
 * Takes the install referrer at the first start: its utm fields are tracked as the referrer and
 * [onSent] marks it sent; every other outcome is logged.
 */
internal class ReferrerReceiver(
    private val facade: AnalyticsFacade,
    private val onSent: () -> Unit
) : ReferrerStateCallback {

    override fun onReferrerState(referrerResult: ReferrerResult) {
        // Any result other than ReferrerData is only logged, and onSent is not called.
        if (referrerResult !is ReferrerResult.ReferrerData) {
            Logger.info("Install referrer not received: ${referrerResult.javaClass.simpleName}")
            return
        }
        // Splits a string such as "utm_source=ads&utm_medium=cpc" into decoded pairs. Pieces
        // without "=" are dropped, and a later duplicate key wins.
        val fields = referrerResult.installReferrer.split('&')
            .map { it.split('=', limit = 2) }
            .filter { it.size == 2 }
            .associate { (key, value) -> key to URLDecoder.decode(value, "UTF-8") }
        // Each property reads the field "utm_" plus its lowercased name. Absent fields are
        // skipped, so the map may be empty.
        val properties = DTDReferralProperty.values()
            .mapNotNull { property -> fields["utm_" + property.name.lowercase()]?.let { property to it } }
            .toMap()
        ReferrerAction(facade, properties).invoke()
        // Runs after the action, so the referrer is marked sent only once it has been passed on.
        onSent()
    }

    override fun onReferrerStateClose(referrerResult: ReferrerResult) {
        Logger.debug("Install referrer connection closed: ${referrerResult.javaClass.simpleName}")
    }
}
