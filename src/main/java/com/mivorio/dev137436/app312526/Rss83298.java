/*
 * Configures the RSSActivityBase feed list for one screen by answering its hook methods: the feed
 * url, opening items in a detail activity, media support, titles and up navigation. onCreate also
 * finds this class in activity_000_classes, so titleIndex points at its entry. The menu is
 * inflated before the base class runs, and the refresh hook shows the refresh item as soon as a
 * refresh starts.
 */
package com.mivorio.dev137436.app312526;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

/**
 * The news feed screen: lists the items of the feed at R.string.rss_feed_url and opens each in
 * RSSClassicContentActivity.
 */
public class Rss83298 extends RSSActivityBase {
    /**
     * Static, so every instance of this screen shares one ParentNavigation.
     */
    private static MivorioActivity.ParentNavigation parentNavigation = new MivorioActivity.ParentNavigation();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.rss_activity_title);

        // The item pages take their title from this screen's entry in activity_000_titles,
        // found at the index of this class in activity_000_classes (entries are relative to the
        // package). It stays -1 when absent.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        String packagePrefix = getPackageName() + ".";
        for (int j = 0; j < classNames.length; j++) {
            // Compares full class names. For example, with package name
            // com.mivorio.dev137436.app312526, an entry Rss83298 matches
            // com.mivorio.dev137436.app312526.Rss83298. The break keeps the first match.
            if (getClass().getName().equals(packagePrefix + classNames[j])) {
                titleIndex = j;
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated before super, which looks up the refresh item
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected int getOpenMode() {
        // Items open in a separate activity, whose class getDetailActivityClass supplies.
        return OpenMode.DETAIL_ACTIVITY;
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.rss_feed_url);
    }

    @Override
    protected Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    /**
     * Enclosures and thumbnails are stored, so rows show thumbnails.
     */
    @Override
    protected boolean isMediaSupportEnabled() {
        return true;
    }

    @Override
    protected String getActivityType() {
        return "RSS";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.rss_activity_title);
    }

    /**
     * Shows the refresh as running at once, before RssService announces it.
     */
    @Override
    protected void onRefreshStarted() {
        showRefreshItem();
    }

    @Override
    protected void onRefreshStopped() {
        // The base class has already ended the refresh shown on the menu item; nothing else
        // on this screen shows it.
    }

    /**
     * The item pages go up to this screen, reusing it when it is still open.
     */
    @Override
    protected Intent getUpIntent() {
        Intent intent = new Intent(this, Rss83298.class);
        // CLEAR_TOP removes the activities above an existing instance, and SINGLE_TOP delivers the
        // intent to that instance instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Up leads to the other top-level screens, as from Podcast7026.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The same array that onCreate searches, so the list of parents can include this screen's
        // own entry.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentNavigation, passing this activity and "material".
        return parentNavigation.isReachable(this, "material");
    }
}
