/*
 * Shows a tooltip once per id, remembered in the app's preferences, with a 500 ms delay and a 5 s
 * display unless other times are given.
 */
package com.garrorel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.garrorel.animeradio.Prefs;

import it.sephiroth.android.library.tooltip.Tooltip;

/**
 * Hints: each id is shown once, unless forced (the help action).
 */
public class TooltipUtils {
    private static final int SHOW_DELAY = 500;
    private static final int SHOW_DURATION = 5000;

    public static void showTooltip(Context context, int id, View anchor, String text, Tooltip.Gravity gravity, boolean force) {
        showTooltip(context, id, anchor, text, gravity, force, SHOW_DELAY, SHOW_DURATION);
    }

    public static void showTooltip(Context context, int id, View anchor, String text, Tooltip.Gravity gravity, boolean force, int delay, int duration) {
        SharedPreferences prefs = Prefs.getPrefs(context);
        // The preference key is per id, so different hints are tracked apart.
        String key = "tooltip_shown_" + id;
        if (!force && prefs.getBoolean(key, false)) return;
        // Marked before showing, and by a forced show too; apply writes in the background.
        prefs.edit().putBoolean(key, true).apply();
        Tooltip.make(context, anchor, text, gravity, delay, duration).show();
    }
}
