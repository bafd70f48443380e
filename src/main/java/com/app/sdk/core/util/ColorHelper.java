/*
 * Stateless singleton of color-int helpers: it picks black or white for contrast, scales alpha,
 * mixes two colors and formats a color as hex.
 */
package com.app.sdk.core.util;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;

public final class ColorHelper {

    public final static ColorHelper INSTANCE = new ColorHelper();

    private ColorHelper() {
        // singleton
    }

    public final @ColorInt int getContrastColor(@ColorInt int color) {
        // Luminance above 0.5 counts as a light background, so black is returned; white (1.0)
        // gives black, and pure blue (about 0.07) gives white.
        return (ColorUtils.calculateLuminance(color) > 0.5)
                ? Color.BLACK
                : Color.WHITE;
    }

    /**
     * Determines a new color for a given [color], with its alpha scaled by a given [alpha].
     */
    public final @ColorInt int withAlpha(@ColorInt int color, float alpha) {
        // An alpha of exactly 1 returns the color unchanged and exactly 0 returns 0. Otherwise
        // only alpha is scaled and then truncated, so 255 × 0.5 gives 127.
        return (alpha == 1f) ? color : (alpha == 0f) ? 0 : Color.argb(
                (int) (Color.alpha(color) * alpha),
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        );
    }

    /**
     * ratio weights color1 and 1 − ratio weights color2, and the result is always opaque. For
     * example, red channels of 200 and 100 at ratio 0.25 give 0.25·200 + 0.75·100 = 125.
     */
    public final int blend(int color1, int color2, float ratio) {
        float inverseRatio = (1f - ratio);
        return Color.argb(
                255,
                (int) (Color.red(color1) * ratio + Color.red(color2) * inverseRatio),
                (int) (Color.green(color1) * ratio + Color.green(color2) * inverseRatio),
                (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio)
        );
    }

    public final String toHexString(@ColorInt int color) {
        // The masked long holds the unsigned 32-bit value, which prints as eight uppercase hex
        // digits in AARRGGBB order; opaque white becomes #FFFFFFFF.
        return String.format("#%08X", color & 0xFFFFFFFFL);
    }
}
