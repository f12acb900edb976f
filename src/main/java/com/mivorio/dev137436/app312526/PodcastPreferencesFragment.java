/*
 * Shows the preference screen from an XML resource and keeps list preference summaries set to the
 * chosen entry. It refreshes the play-mode summary on resume, and the summary of any changed list
 * preference while the screen is in front.
 */
package com.mivorio.dev137436.app312526;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;


    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        addPreferencesFromResource(R.xml.podcast_preferences);

        // The cast throws ClassCastException if the DEFAULT_PLAY_MODE entry is not a
        // ListPreference.
        playModePreference = (ListPreference) this.getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }


    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null){
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // getEntry is null when the stored value matches no entry, and toString then throws.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null){
            // Registered here and removed in onPause, so summaries follow changes only while
            // resumed; the summary line above covers changes made in the meantime.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    // also called when user selects a value in the allowed values of a list preference
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for a key not on this screen, so the instanceof test ignores
        // such changes.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
