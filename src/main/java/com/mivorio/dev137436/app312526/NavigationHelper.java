package com.mivorio.dev137436.app312526;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

final class NavigationHelper {
    /**
     * Returns the entry at the given index of the activity title array, or an empty string
     * if the index is out of range.
     * @param context the context
     * @param index the index
     * @return the title
     */
    static String getTitle(Context context, int index) {
        String[] titleOverrides = context.getResources().getStringArray(R.array.activity_000_titles);
        // A negative or too-large index gives an empty string, for example index 3 with only two
        // titles.
        if (titleOverrides != null && index >= 0 && index < titleOverrides.length) {
            return titleOverrides[index];
        }
        return "";
    }

    /**
     * Handles only the up button and the about item. Any other item returns false so the caller
     * can process it.
     */
    static boolean onMenuItemSelected(AppCompatActivity activity, MenuItem mi) {
        switch (mi.getItemId()) {
            case android.R.id.home:
                return IntentLauncher.navigateUp(activity);
            case R.id.about:
                return IntentLauncher.showAbout(activity);
        }
        return false;
    }
}
