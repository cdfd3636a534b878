/*
 * Blends two colors channel by channel into one opaque color, weighting the start color by the
 * fraction v and the end color by the rest.
 */
package com.sytetec.nuzad.circleprogress;

import android.graphics.Color;

public class ColorUtils {
    public static int getRGBGradient(int startColor, int endColor, float v) {
        int[] newRgbs = { interpolate(Color.red(startColor), Color.red(endColor), v),
                interpolate(Color.green(startColor), Color.green(endColor), v),
                interpolate(Color.blue(startColor), Color.blue(endColor), v) };

        // Alpha is fixed at 255, so any transparency in either input color is dropped.
        return Color.argb(255, newRgbs[0], newRgbs[1], newRgbs[2]);
    }

    private static int interpolate(float a, float b, float proportion) {
        // Weights a by proportion and b by the remainder, so 1 gives a and 0 gives b; a=200,
        // b=100, proportion 0.25 gives 50+75=125.
        return Math.round((a * proportion) + (b * (1 - proportion)));
    }
}
