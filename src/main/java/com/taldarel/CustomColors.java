/*
 * Turns a colour int into a filter that paints that colour over a drawable wherever the drawable
 * has pixels, keeping the drawable's alpha.
 */
package com.taldarel;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/** Colour helpers for tinting drawables. */
public class CustomColors {
    public static ColorFilter colorToColorFilter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
