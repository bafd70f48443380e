package app.device

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    @Test
    @Config(qualifiers = "w400dp-h700dp-xhdpi")
    fun odin1AndScreenSize() {
        val context = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val info = DeviceInfo(context)
        assertEquals("41e29575c7361b2924f701502ca6d932b45b9e51", info.getOdin1Id())
        assertEquals(ScreenSize(800, 1400), info.getScreenSize())
    }
}
