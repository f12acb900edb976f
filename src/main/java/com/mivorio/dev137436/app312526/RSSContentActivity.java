/*
 * Shows one channel's RSS items as swipeable pages, starting at the item the launching intent
 * names. onCreate reads the launch extras, builds the pager and adapter through subclass hooks,
 * and starts loader 1. onCreateLoader queries that channel's items, optionally only those dated at
 * or after the feed's stored refresh date. onLoadFinished hands the cursor to the adapter and
 * jumps to the requested page. The options menu shares the current page's title and link, and Home
 * launches the supplied up intent when there is one.
 */
package com.mivorio.dev137436.app312526;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Activity that displays details of a RSS Channel Item.
 *
 */
public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener
{
	/**
	 * Title from the launch extras; shown in the toolbar and reported to analytics.
	 */
	String activityTitle = "";
	boolean openLinkInApp = false;
	int lastPosition = -1;

    protected ViewPager pager;
    protected ContentPagerAdapter pagerAdapter;

	/**
	 * Stays 0 if the activity is launched with no extras; with extras, a missing CHANNELID becomes
	 * -1.
	 */
	private long channelId = 0;
	/**
	 * Page to show once items load; set to 0 when the extras lack POSITION.
	 */
	private int position = -1;
	private boolean onlyShowItemsInFeed = false;
	private Intent upIntent;

	private boolean suppressAdMob;
	private boolean suppressAds;

    /**
     * Returns the highest quality content for an RSS entry
     *
     * @param cursor An open Cursor
     * @return A content string
     */
    protected static String getContentText(Cursor cursor)
    {
        // Picks the first non-empty text among content, description and summary. For example,
        // content "" and description null falls through to summary.
        String text = cursor.getString(cursor.getColumnIndexOrThrow("content"));

        if ((text == null) || (text.equals(""))) {
            text = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }

        if ((text == null) || (text.equals(""))) {
            text = cursor.getString(cursor.getColumnIndexOrThrow("summary"));

            // Only a null summary becomes ""; an empty summary is returned as it is.
            if (text == null) {
                text = "";
            }
        }

        return (text);
    }

    /**
     * Creates a PagerAdapter appropriate for hosting pages of this RSSContentActivity's ViewPager.
     *
     * @return a new PagerAdapter.
     */
    protected abstract ContentPagerAdapter createPagerAdapter();

    /**
     * Creates the ViewPager to be hosted in this RSSContentActivity
     *
     * @return a new ViewPager.
     */
    protected abstract ViewPager createPager();

    /**
     * Gets the menu ID for options menu.
     */
    protected abstract int getOptionsMenuResId();

    /**
     * Gets the Activity title for use in analytics.
     *
     * @return This activity's title.
     */
    @Override
    protected String getActivityTitleForAnalytics() { return activityTitle; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check for extras
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            position = bundle.getInt("POSITION", 0);
            channelId = bundle.getLong("CHANNELID", -1);
            // getString returns null when the key is absent, which the check below replaces with
            // "".
            activityTitle = bundle.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = bundle.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = bundle.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = bundle.getBoolean("SUPPRESS_ADS", false);
            upIntent = bundle.getParcelable("UP_INTENT");
            onlyShowItemsInFeed = bundle.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        if (activityTitle == null) {
            activityTitle = "";
        }

        setToolbarTitle(activityTitle);

        // The pager must exist before the adapter is attached and before the loader can deliver a
        // cursor, so this order matters.
        pager = createPager();
        // Keeps up to two pages on each side of the current one alive.
        pager.setOffscreenPageLimit(2);

        pagerAdapter = createPagerAdapter();

        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // Loader id 1 must match the case handled in onLoadFinished; any other id is ignored
        // there.
        getSupportLoaderManager().initLoader(1, null, this);

        // Both SUPPRESS flags default to false, so ads load unless the launcher asks otherwise.
        if (!suppressAds) {
            AdHelper.loadAdsOfType(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT, suppressAdMob);
        }
    }

    /**
     * Creates the CursorLoader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        String[] projection = new String[]{"_id", "title",
                "summary", "description",
                "content", "link", "media_link",
                "pubdate", "_data",
                "thumb"};

        String selection = "channel_id = ?";
        // The channel id goes in as a bound argument, never pasted into the selection text.
        String channelIdString = ((Long) channelId).toString();
        String[] selectionArgs = new String[]{channelIdString};

        // The filter is added only when a date is stored under this channel id. Otherwise every
        // item of the channel is returned.
        if (onlyShowItemsInFeed) {
            SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app312526.RssRefreshDates", Context.MODE_PRIVATE);

            String lastUpdate = null;

            if (prefs != null) {
                // Get the date and time when this feed was last updated
                lastUpdate = prefs.getString(channelIdString, null);
            }

            if (lastUpdate != null) {
                selection += " AND last_update >= ?";
                // Replaces the argument array, so the second "?" is bound to the stored date.
                selectionArgs = new String[]{channelIdString, lastUpdate};
            }
        }


        return new CursorLoader(this, RssContract.ItemContract.CONTENT_URI, projection,
                selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Subclasses choose the resource, for example based on the link of the current page.
        getMenuInflater().inflate(getOptionsMenuResId(), menu);

        // Share is added in code after inflation, so it appears whichever menu resource was
        // chosen.
        MenuItem shareMenuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        if (!suppressAds) {
            AdHelper.loadAdsOfType(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT, suppressAdMob);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;

        switch (loader.getId()) {
            case 1:
                // Null checks let a cursor that arrives before setup finishes pass without a
                // crash.
                if (pagerAdapter != null) {
                    pagerAdapter.swapCursor(cursor);
                }
                if (pager != null) {
                    // Runs on every load, so a reload of the data moves the pager back to the
                    // launch position without animation.
                    pager.setCurrentItem(position, false);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Clears the adapter's cursor so it no longer reads from the cursor the loader is
        // dropping.
        pagerAdapter.swapCursor(null);
    }

    /**
     * Called when one of the options menu buttons is pressed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Without an up intent, Home goes on to the superclass.
                if (upIntent != null) {
                    IntentLauncher.launch(this, upIntent);
                    return (true);
                }
                break;

            case R.id.share:
                int currentPage = pager.getCurrentItem();
                Intent sendIntent = null;

                // The cursor is moved to the visible page so title and link match what is on
                // screen.
                if (currentPage >= 0) {
                    Cursor cursor = pagerAdapter.getCursor();
                    if ((cursor != null) && (cursor.getCount() > 0)) {
                        cursor.moveToPosition(currentPage);
                        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                        String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

                        // This sends an intent with details of the URL to allow the user to choose
                        // an application
                        sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");

                        // With title "Storm" and link "L" the shared text is "Storm: L"; an empty
                        // title shares "L" alone.
                        String shareContentText = link;

                        if (!title.equals("")) {
                            shareContentText = title + ": " + shareContentText;
                        }

                        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareContentText);
                    }
                }

                if (sendIntent != null) {
                    // Starts the send intent directly, with no chooser; if the cursor is missing
                    // or empty, nothing is sent but the item still counts as handled.
                    startActivity(sendIntent);
                }

                return (true);

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                break;
        }

        // Reached for Home without an up intent and for any item not matched above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Page change callbacks are not used by this activity.
    @Override
    public final void onPageSelected(int i) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }
}
