/*
 * Inflates the preference screen from XML and sets the activity title.
 */
package com.garrorel.animeradio.ui.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.base.R;

/**
 * The settings screen, over the app's "AnimeRadio" preferences.
 */
public class PrefsFragment extends PreferenceFragmentCompat {

    public static Fragment getInstance() {
        return new PrefsFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The storage name must be set before inflating, or the preferences would read and write
        // the default shared preferences instead of Prefs.PREFS_NAME.
        getPreferenceManager().setSharedPreferencesName(Prefs.PREFS_NAME);
        setPreferencesFromResource(R.xml.preferences, rootKey);
        requireActivity().setTitle(R.string.settings);
    }
}
