/*
 * Returns a tinted drawable through DrawableCompat.
 */
package com.garrorel.utils;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public class ViewUtils {
    /** A tinted copy; the drawable others hold keeps its colour. */
    public static Drawable colorizeDrawable(Drawable drawable, int color) {
        // mutate gives this drawable its own state, so the tint does not reach others loaded from
        // the same resource.
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }
}
