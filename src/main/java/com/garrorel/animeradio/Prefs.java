/*
 * Opens the app's private preferences file and reads or writes float arrays stored as numbered
 * keys under one prefix.
 */
package com.garrorel.animeradio;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file, "AnimeRadio", which the settings screen edits too.
 */
public class Prefs {
    public static final String PREFS_NAME = "AnimeRadio";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Reads prefix0..prefix(count-1); a missing value is defaultValue. */
    public static float[] getFloatArray(SharedPreferences prefs, String prefix, int count, float defaultValue) {
        // Example: prefix "eq" and count 3 read eq0, eq1 and eq2; a count of 0 gives an empty
        // array.
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = prefs.getFloat(prefix + i, defaultValue);
        }
        return values;
    }

    /**
     * Writes keys prefix0 to prefix(length-1) in one asynchronous apply; keys at higher indexes
     * from a longer earlier array stay stored.
     */
    public static void putFloatArray(SharedPreferences prefs, String prefix, float[] values) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < values.length; i++) {
            editor.putFloat(prefix + i, values[i]);
        }
        editor.apply();
    }
}
