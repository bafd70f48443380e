/*
 * Wraps a JSON string body and its headers as request content, giving the body as bytes and two
 * header maps. Both maps start with a JSON Content-type entry. getBase64Headers then
 * Base64-encodes the values of the listed identity headers. getHeader copies every header
 * unchanged.
 */
package backend

import android.util.Base64
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.network.IRequestContent
import java.io.UnsupportedEncodingException

class JsonRequestContent(private val input: String, private val headers: Map<String, String>) :
    IRequestContent {

    /**
     * Names whose values getBase64Headers encodes; matching is exact and case-sensitive, so other
     * spellings pass through raw.
     */
    private val sensitiveHeaderNames = mutableListOf("DeviceId", "PreviousDeviceId", "UserId", "PreviousUserId")

    override fun getBase64Headers(): Map<String, String> {
        val result = mutableMapOf<String, String>()
        result["Content-type"] = "application/json"
        for ((name, value) in headers) {
            if (sensitiveHeaderNames.contains(name)) {
                val encodedValue = try {
                    // Base64.DEFAULT breaks long output into lines and ends it with a newline, so
                    // every newline is removed to keep the value on one header line.
                    Base64.encodeToString(value.toByteArray(), Base64.DEFAULT)
                        .replace("\n", "")
                } catch (uee:UnsupportedEncodingException) {
                    Logger.error("", uee)
                    null
                }
                // If encoding threw, the raw value is stored, so the header is still sent.
                if(encodedValue != null) {
                    result[name] = encodedValue
                } else {
                    Logger.error("Can't encode header to base64 string [${value}]")
                    result[name] = value
                }
            } else {
                result[name] = value
            }
        }
        return result
    }

    override fun getContent() = input.toByteArray()

    override fun getHeader(): Map<String, String> {
        val result = mutableMapOf<String, String>()
        result["Content-type"] = "application/json"
        // The caller's headers are added after the default, so a header named exactly Content-type
        // replaces it; the loop in getBase64Headers does the same.
        result.putAll(headers)
        return result
    }

    override fun isEmpty() = input.isEmpty()
}
