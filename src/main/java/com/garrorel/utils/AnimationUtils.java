/*
 * Fades a view in with its ViewPropertyAnimator.
 */
package com.garrorel.utils;

import android.view.View;

public class AnimationUtils {
    /** Shows the view from transparent to opaque over duration milliseconds. */
    public static void fadeIn(View view, int duration) {
        // Set first, so a view already showing still fades in from nothing.
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(duration).start();
    }
}
