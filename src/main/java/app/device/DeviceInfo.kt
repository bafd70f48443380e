/*
 * Collects device facts from a Context: the secure Android ID, a lowercase hex SHA-1 digest of
 * that ID, and the screen size in pixels. Every call reads system state afresh. No state is kept
 * beyond the context. Each method picks its API path by the running SDK level.
 */
package app.device

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager
import java.security.MessageDigest

/**
 * Device identity and display environment.
 */
public class DeviceInfo constructor(private val context: Context) {

    @SuppressLint("HardwareIds")
    public fun getAndroidId(): String {
        // A null setting becomes an empty string, so callers always get a non-null value.
        return android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""
    }

    /** ODIN-1 id: SHA-1 of the Android ID as lowercase hex. */
    public fun getOdin1Id(): String {
        // A missing ID becomes "", which is still hashed, giving the digest of zero bytes.
        val androidId: String = android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""
        return try {
            val messageDigest = MessageDigest.getInstance("SHA-1")
            // ISO-8859-1 maps each char to one byte, so the string length equals the byte count
            // passed here.
            messageDigest.update(androidId.toByteArray(charset("iso-8859-1")), 0, androidId.length)
            val sha1hash = messageDigest.digest()
            val sb = StringBuilder()
            var b = 0
            while (b < sha1hash.size) {
                // Each byte becomes two hex digits, high nibble first: byte 0xA3 gives 'a' then
                // '3'. A 20-byte SHA-1 digest therefore yields 40 characters.
                var halfbyte = (sha1hash[b].toInt() ushr 4) and 0x0F
                var two_halfs = 0
                while (true) {
                    if (halfbyte in 0..9) {
                        sb.append(('0'.code + halfbyte).toChar())
                    } else {
                        sb.append(('a'.code + halfbyte - 10).toChar())
                    }
                    halfbyte = sha1hash[b].toInt() and 0x0F
                    // The inner loop runs twice per byte. After the second digit two_halfs is 2,
                    // and the loop breaks.
                    two_halfs++
                    if (two_halfs <= 1) {
                        continue
                    }
                    break
                }
                b++
            }
            sb.toString()
        } catch (e: Exception) {
            null
        }!!
    }

    public fun getScreenSize(): ScreenSize {
        // Returns a 1x1 size when no window manager is available.
        val wm: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager? ?: return ScreenSize(w = 1, h = 1)
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                val windowMetrics = wm.currentWindowMetrics
                val insets = windowMetrics.windowInsets
                    .getInsets(
                        WindowInsets.Type.captionBar()
                            .or(WindowInsets.Type.displayCutout())
                            .or(WindowInsets.Type.ime())
                            .or(WindowInsets.Type.mandatorySystemGestures())
                            .or(WindowInsets.Type.navigationBars())
                            .or(WindowInsets.Type.statusBars())
                            .or(WindowInsets.Type.systemBars())
                            .or(WindowInsets.Type.systemGestures())
                            .or(WindowInsets.Type.tappableElement()))
                // Subtracts every listed inset type from the window bounds. For example, 1080x2400
                // bounds with a 63px status bar and a 126px navigation bar give 1080x2211.
                val w = windowMetrics.bounds.width() - insets.right - insets.left
                val h = windowMetrics.bounds.height() - insets.top - insets.bottom
                ScreenSize(w = w, h = h)
            }

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 -> {
                val realSize = Point()
                @Suppress("DEPRECATION")
                wm.defaultDisplay.getRealSize(realSize)
                ScreenSize(w = realSize.x, h = realSize.y)
            }

            else -> {
                val display = wm.defaultDisplay
                val dm = DisplayMetrics()
                @Suppress("DEPRECATION")
                display.getMetrics(dm)
                ScreenSize(w = dm.widthPixels, h = dm.heightPixels)
            }
        }
    }
}
