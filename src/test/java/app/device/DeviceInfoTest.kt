/*
 * Checks under Robolectric the id that DeviceInfo derives from ANDROID_ID and the screen size in
 * pixels that it reports.
 */
package app.device

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Insets
import android.graphics.Rect
import android.provider.Settings
import android.view.WindowInsets
import android.view.WindowManager
import android.view.WindowMetrics
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    /**
     * The qualifiers give 400x700 dp at xhdpi, a density of 2, hence the expected 800x1400 px.
     */
    @Test
    @Config(qualifiers = "w400dp-h700dp-xhdpi")
    fun odin1AndScreenSize() {
        val context = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val info = DeviceInfo(context)
        // The expected value is fixed for the fixed ANDROID_ID, so any change in how the id is
        // derived fails here.
        assertEquals("41e29575c7361b2924f701502ca6d932b45b9e51", info.getOdin1Id())
        assertEquals(ScreenSize(800, 1400), info.getScreenSize())
    }

    @Test
    fun theStatusBarIsTakenOffTheScreenSize() {
        val app = RuntimeEnvironment.getApplication()
        val real = app.getSystemService(WindowManager::class.java)
        // Delegates to the real window manager but reports a 1080x2400 window whose status bar
        // takes 80 px at the top: 2400 - 80 = 2320 in height, with the width unchanged.
        val window = object : WindowManager by real {
            override fun getCurrentWindowMetrics() = WindowMetrics(Rect(0, 0, 1080, 2400),
                WindowInsets.Builder().setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 80, 0, 0)).build())
        }
        val context = object : ContextWrapper(app) {
            // Only the window service is swapped; every other lookup goes to the application.
            override fun getSystemService(name: String): Any? = if (name == Context.WINDOW_SERVICE) window else super.getSystemService(name)
        }
        assertEquals(ScreenSize(1080, 2320), DeviceInfo(context).getScreenSize())
    }
}
