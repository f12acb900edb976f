/*
 * Shows the app's preferences screen, hosting PodcastPreferencesFragment under a toolbar used as
 * the action bar. The static getPlayMode lets any component read the chosen default play mode from
 * the default shared preferences that the fragment edits, without this activity running.
 */
package com.mivorio.dev137436.app312526;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    // ===================================================================

    public static PlayMode getPlayMode(Context context) {
        PlayMode
                result =
                PlayMode.STREAM; // Default
        String
                playModeName;
        SharedPreferences
                prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            // STREAM is used when the key is absent. A stored value that is not a PlayMode name
            // makes valueOf throw.
            playModeName = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            result = PlayMode.valueOf(playModeName);
        }
        return result;
    }

    // ===================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        //Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content,
                         new PodcastPreferencesFragment())
                .commit();

        // If the layout lacks the toolbar, none is set as the action bar and getSupportActionBar
        // can return null, which the check below covers.
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayUseLogoEnabled(false);
            bar.setDisplayShowTitleEnabled(true);
            bar.setHomeButtonEnabled(true);
            // Shows the up arrow, which onOptionsItemSelected answers by finishing this activity.
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(R.string.options_menu_preferences);
        }
    }

    // =============================================================================

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this activity instead of starting a parent activity; super still runs and its
        // result is returned.
        if (item.getItemId() == android.R.id.home) {
            // back to parent activity
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
    }

    // ---------------------------------------------------------------

    @Override
    protected void onStart() {
        super.onStart();
    }

    // ---------------------------------------------------------------

    @Override
    protected void onStop() {
        super.onStop();
        AdHelper.onActivityStopped(this);
    }

    // =============================================================================
}
