package com.mivorio.dev137436.app312526;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the play-mode list and keeps each list preference's summary in step with its stored value
 * while the fragment is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;


    @Override
    public final void a(){

        // This requires that super.onCreate has already run.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {

            PreferenceScreen prefScreen = this.a_4.a(d_3, this.b());
            android.support.v7.preference.PreferenceManager preferenceManager = this.a_4;
            boolean result;
            PreferenceScreen oldScreen;
            // result is true only when the screen actually changes, and the old screen is handled
            // before it is replaced.
            if(prefScreen != preferenceManager.c_3) {
                oldScreen = preferenceManager.c_3;
                if(oldScreen != null) {
                    oldScreen.l();
                }

                preferenceManager.c_3 = prefScreen;
                result = true;
            } else {
                result = false;
            }

            if(result && prefScreen != null) {
                this.b = true;
                // Message 1 is sent only if none is already pending, so repeated calls queue it
                // once.
                if(this.c && !this.e.hasMessages(1)) {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }

        }

        // Same key that PodcastPreferences.getPlayMode reads.
        playModePreference = (ListPreference) this.b().c("DEFAULT_PLAY_MODE");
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

        // playModePreference is used without a null check, so the screen must hold a
        // ListPreference keyed DEFAULT_PLAY_MODE.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null){
            // Registered here and unregistered in onPause, so no change callbacks arrive while the
            // fragment is paused.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    // also called when user selects a value in the allowed values of a list preference
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key may name a preference not on this screen. instanceof is false for null, so that
        // case is skipped.
        Preference pref = a(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
