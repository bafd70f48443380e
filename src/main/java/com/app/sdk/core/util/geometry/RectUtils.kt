/*
 * Stateless rect helpers. intersection works on a copy of a, so neither argument is changed by
 * Rect.intersect.
 */
package com.app.sdk.core.util.geometry

import android.graphics.Rect
import android.graphics.RectF

object RectUtils {
    @JvmStatic
    fun toRectF(rect: Rect): RectF = RectF(rect)

    /** The overlap of the two rects, or an empty rect where they do not meet. */
    @JvmStatic
    fun intersection(a: Rect, b: Rect): Rect = Rect(a).apply { if (!intersect(b)) setEmpty() }
}
