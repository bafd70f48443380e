/*
 * Tests the shared UI and list helpers: color math, the visible image rect for each scale type,
 * filtering of time-stamped lists, and flavor checks.
 */
package com.app.sdk.core.util

import android.graphics.Color
import android.graphics.Rect
import android.widget.ImageView
import android.widget.ImageView.ScaleType
import com.app.sdk.core.util.history.TimedEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilTest {
    /**
     * Entries compare by value and time; withTime returns a restamped copy.
     */
    private data class Entry(override val value: String?, val time: Long) : TimedEntry<String?, Entry> {
        override fun withTime(time: Long) = copy(time = time)
    }

    @Test
    fun colors() = with(ColorHelper.INSTANCE) {
        assertEquals(Color.BLACK, getContrastColor(0xFFC0C0C0.toInt())) // luminance 0.53
        assertEquals(Color.WHITE, getContrastColor(0xFFB0B0B0.toInt())) // luminance 0.43
        assertEquals(0xCC112233.toInt(), withAlpha(0xCC112233.toInt(), 1f))
        assertEquals(0, withAlpha(0xCC112233.toInt(), 0f))
        // withAlpha scales the existing alpha: 0xCC is 204, half of it is 102, which is 0x66.
        assertEquals(0x66112233, withAlpha(0xCC112233.toInt(), 0.5f))
        // Red is 200 × 0.25 + 100 × 0.75 = 125, and the result is fully opaque even though the
        // first color's alpha is 0.
        assertEquals(Color.argb(255, 125, 0, 100), blend(Color.argb(0, 200, 0, 100), Color.rgb(100, 0, 100), 0.25f))
        assertEquals("#FF00FF00", toHexString(0xFF00FF00.toInt()))
        // The output always has eight hex digits, alpha first and zero-padded, so 0x80 is blue
        // only.
        assertEquals("#00000080", toHexString(0x80))
    }

    @Test
    fun imageFitterScaleTypes() {
        // Defaults: a 100x100 content rect, a clip wide enough not to cut anything, and no
        // padding.
        fun fit(type: ScaleType, w: Int, h: Int, full: Rect = Rect(0, 0, 100, 100), clip: Rect = Rect(-500, -500, 500, 500), pad: Int = 0) =
            ImageFitter.INSTANCE.computeVisibleRect(w, h, full, clip, ImageView(RuntimeEnvironment.getApplication()).apply { scaleType = type; setPadding(pad, pad, pad, pad) })
        assertEquals(Rect(10, 20, 110, 120), fit(ScaleType.FIT_XY, 200, 100, Rect(10, 20, 110, 120)))
        // A size of -1 means unknown, so the padded rect 5..95 is clipped to 0..50 across.
        assertEquals(Rect(5, 5, 50, 95), fit(ScaleType.CENTER, -1, -1, clip = Rect(0, 0, 50, 100), pad = 5))
        assertEquals(Rect(), fit(ScaleType.FIT_XY, 1, 1, clip = Rect(200, 200, 300, 300)))
        assertEquals(Rect(0, 0, 60, 30), fit(ScaleType.MATRIX, 60, 30))
        assertEquals(Rect(0, 0, 100, 100), fit(ScaleType.CENTER, 100, 100))
        assertEquals(Rect(20, 20, 80, 80), fit(ScaleType.CENTER, 60, 60))
        // CENTER_CROP scales 200x100 by max(100/200, 100/100) = 1 and centers it, overflowing by
        // 50 px on each side.
        assertEquals(Rect(-50, 0, 150, 100), fit(ScaleType.CENTER_CROP, 200, 100))
        // CENTER_INSIDE scales by min(0.5, 1) = 0.5 to 100x50 and centers the result; the 40x20
        // image below is not enlarged.
        assertEquals(Rect(0, 25, 100, 75), fit(ScaleType.CENTER_INSIDE, 200, 100))
        assertEquals(Rect(30, 40, 70, 60), fit(ScaleType.CENTER_INSIDE, 40, 20))
        // FIT_START, FIT_CENTER and FIT_END scale to the same 100x50 and place it at the top,
        // middle and bottom.
        assertEquals(Rect(0, 0, 100, 50), fit(ScaleType.FIT_START, 200, 100))
        assertEquals(Rect(0, 25, 100, 75), fit(ScaleType.FIT_CENTER, 200, 100))
        assertEquals(Rect(0, 50, 100, 100), fit(ScaleType.FIT_END, 200, 100))
    }

    @Test
    fun listHelper() = with(ListHelper.INSTANCE) {
        val empty = mutableListOf<Entry>()
        assertSame(empty, filterByTime(empty, 5))
        // Of two entries that are both before time 5, only the last is kept, restamped to 5.
        assertEquals(listOf(Entry("b", 5)), filterByTime(listOf(Entry("a", 1), Entry("b", 2)), 5))
        val list = mutableListOf<Entry>()
        listOf(Entry("a", 1), Entry("a", 2), Entry("b", 3), Entry(null, 4), Entry(null, 5), Entry("a", 6)).forEach { addIfDifferent(list, it) }
        // An entry is added only if its value differs from the last entry's, so the repeated a and
        // null are skipped but the later a is kept.
        assertEquals(listOf(Entry("a", 1), Entry("b", 3), Entry(null, 4), Entry("a", 6)), list)
    }

    @Test
    fun flavors() = with(FlavorChecker.INSTANCE) {
        assertEquals(1, runIfUnityLite({ 1 }, listOf("nativeapp", "unityLite")))
        // Flavor names must match in case exactly.
        assertNull(runIfUnityLite({ 1 }, listOf("UnityLite")))
        assertNull(runOnDefaultFlavors { 1 })
        assertEquals(true, hasUnityLiteFlavor(listOf("x", "unityLite")))
        assertEquals(false, hasUnityLiteFlavor(listOf("unitylite")))
        assertEquals(false, hasUnityLiteFlavor(emptyList()))
    }
}
