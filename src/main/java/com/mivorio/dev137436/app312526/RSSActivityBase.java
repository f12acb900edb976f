package com.mivorio.dev137436.app312526;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * Base class for RSSActivity classes.  These activities are responsible for issuing RSS download
 * requests and responding to their completion, as well as populating the list from the RSS
 * Channel's items.
 *
 */
public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks, RssItemListeners.ItemOpenListener, RssItemListeners.ItemShareListener {
	/**
	 * Set from getFeedUrl in onCreate. Both receivers compare broadcast URLs against it.
	 */
	private String feedUrl;
	/**
	 * Stays -1 until refreshFeed reads back the channel row. The loader selection and the
	 * last_update updates both bind this id.
	 */
	private long channelId = -1;
	private RSSResponseReceiver responseReceiver;
	private RSSStartReceiver startReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh start that arrived before the options menu existed, so onCreateOptionsMenu
	 * can show it later.
	 */
	private boolean refreshPending;
    int titleIndex = -1;

	/**
	 * Listens for received feed responses to indicate when feed processing has completed
	 *
	 */
	public class RSSResponseReceiver extends BroadcastReceiver {
		/**
		 * React to received feed responses.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);

			// A FEED_STARTING action is acted on whatever its URL. Any other action is handled
			// only when its URL matches the current feed.
			if (intent.getAction().equals("com.mivorio.dev137436.app312526.intent.action.FEED_STARTING")) {
				showRefreshItem();
			} else if ( (url != null) && url.equals(feedUrl) ) {
				// STARTING false means processing has finished. The receiver is then removed so it
				// fires once per refresh. The completion time is also stored, and refreshFeed uses
				// it for throttling.
				if (!starting) {
					hideRefreshItem();
					unregisterResponseReceiver();
					String currentDate = DateParser.getCurrentDateString();

					ContentResolver cr = getContentResolver();
					ContentValues values = new ContentValues();
					values.put("last_update", currentDate);
					cr.update(RssContract.ChannelContract.CONTENT_URI, values, "_id=?", new String[] { ((Long)channelId).toString() });
				} else {
					showRefreshItem();
				}
			}
		}
	}

	/**
	 * Listens for broadcasts announcing that processing of a feed is starting
	 *
	 */
	public class RSSStartReceiver extends BroadcastReceiver {
		/**
		 * React to feed starting broadcasts for this activity's feed.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");

			if ( (url != null) && url.equals(feedUrl) ) {
				showRefreshItem();
			}
		}
	}

	protected abstract int getOpenMode();

	/**
	 * Called when a list item has been clicked on.
	 */
	@Override
	public final void onItemOpen(Cursor cursor, int position) {
		if (position >= 0) {
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			Intent intent = null;

			// An unknown mode leaves intent null, so nothing is launched.
			switch (getOpenMode()) {
				case OpenMode.DETAIL_ACTIVITY:
					//Create Intent to launch content activity
					intent = new Intent(this, getDetailActivityClass());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("POSITION", position);
					intent.putExtra("CHANNELID", channelId);
					intent.putExtra("FEED_LIST_ACTIVITY_TITLE", NavigationHelper.getTitle(this,titleIndex));
					intent.putExtra("OPEN_LINK_IN_APP", false);
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
					intent.putExtra("UP_INTENT", getUpIntent());
                    intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83298);

                    break;

                case OpenMode.DETAIL_ACTIVITY_IN_APP:
                    //Create Intent to launch content activity
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("CHANNELID", channelId);
                    intent.putExtra("FEED_LIST_ACTIVITY_TITLE", NavigationHelper.getTitle(this,titleIndex));
                    // This is the only extra that differs from the DETAIL_ACTIVITY case.
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
					intent.putExtra("UP_INTENT", getUpIntent());
                    intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83298);

                    break;

                case OpenMode.BROWSER:
					try {
						UrlOpener.openInBrowser(this, link);
					} catch (ActivityNotFoundException anf) {
						Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
					}
					break;
			}

			//Launch content activity
			if (intent != null) {
				try {
					IntentLauncher.launch(this, intent);
				} catch (ActivityNotFoundException anf) {}
			}
		}
	}

	/**
	 * Launches the RssService to process the feed specified in feedUrl.
	 *
	 */
	public final void refreshFeed(boolean forceRefresh) {
        boolean isFeedUpdateRequired = false;

        // A registered response receiver means a refresh is already running, so this call does
        // nothing. A null or empty URL also skips all work.
        if ( (responseReceiver == null) && (feedUrl != null) && (!feedUrl.equals("")) ) {
			//Add feed to database
			ContentResolver cr = getContentResolver();
			ContentValues values = new ContentValues();
			values.put("title", feedUrl);
			values.put("link", feedUrl);

            // The channel row is written with its URL as both title and link. The row read back
            // through the returned URI supplies channelId and last_update.
            Uri newChannelUri = cr.insert(RssContract.ChannelContract.CONTENT_URI, values);
            String currentDate = DateParser.getCurrentDateString();

            Cursor cursor = cr.query(newChannelUri, null, null, null, null);
            // If the row cannot be read, isFeedUpdateRequired stays false and channelId keeps its
            // old value, so no refresh starts.
            if ((cursor != null) && (cursor.moveToFirst())) {
                channelId = ContentUris.parseId(newChannelUri);

                if (!forceRefresh) {
                    String dateString = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));

                    if ((dateString == null) || dateString.equals("")) {
                        isFeedUpdateRequired = true;
                    } else {
                        Date lastUpdate = DateParser.parse(dateString);
                        if (lastUpdate == null) {
                            isFeedUpdateRequired = true;
                        } else {
                            // Refreshes only once 5 minutes have passed. With last update 10:00, a
                            // check at 10:04 compares 10:05 to 10:04, gets a positive result and
                            // skips. At 10:06 the result is negative and it refreshes. At exactly
                            // 10:05 the result is 0, so it still skips. If either date is null,
                            // result stays -1 and it refreshes.
                            Calendar earliestNextUpdate = Calendar.getInstance();
                            earliestNextUpdate.setTime(lastUpdate);
                            earliestNextUpdate.add(Calendar.MINUTE, 5);
                            Date earliestNextUpdateDate = earliestNextUpdate.getTime();
                            Date currentDateDate = DateParser.parse(currentDate);
                            int result = -1;
                            if ((earliestNextUpdateDate != null) && (currentDateDate != null)) {
                                result = earliestNextUpdateDate.compareTo(currentDateDate);
                            }
                            if (result < 0) {
                                isFeedUpdateRequired = true;
                            }
                        }
                    }
                } else {
                    isFeedUpdateRequired = true;
                }
                cursor.close();
            }

            if (isFeedUpdateRequired) {
                // Refreshes from the menu do not call onRefreshStarted. hideRefreshItem still
                // calls onRefreshStopped for them.
                if (!forceRefresh) {
                    onRefreshStarted();
                }
                //Create intent filter to listen for RSSResponseReceiver broadcasts
                IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app312526.intent.action.FEED_PROCESSED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new RSSResponseReceiver();
                // The receiver is registered before the service starts so the completion broadcast
                // cannot be missed.
                registerReceiver(responseReceiver, filter);

                values = new ContentValues();
                // A blank last_update marks the refresh as in progress until RSSResponseReceiver
                // stamps the finish time.
                values.put("last_update", "");
                cr.update(RssContract.ChannelContract.CONTENT_URI, values, "_id=?", new String[]{((Long) channelId).toString()});

                //Create intent for starting RssService
                Intent rssIntent = new Intent(this, RssService.class);
                rssIntent.putExtra("URL", feedUrl);
                rssIntent.putExtra("CHANNEL_ID", channelId);
                rssIntent.putExtra("MEDIA_SUPPORT", isMediaSupportEnabled());
				rssIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

                //Start service
                this.startService(rssIntent);
            } else {
                unregisterResponseReceiver();
            }
		}
	}

    /**
     * Called when a list item has had its Share menu item clicked on.
     */
    @Override
    public final void onItemShare(Cursor cursor, int position) {
        if (position >= 0) {
            // This sends an intent with details of the URL to allow the user to choose
            // an application
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");

            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));

            // Shares "title: link", or the link alone when the title is empty.
            if (!title.equals("")) {
                link = title + ": " + link;
            }

            intent.putExtra(android.content.Intent.EXTRA_TEXT, link);
            startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
        }
    }

	public static final class OpenMode {
		public static final int DETAIL_ACTIVITY = 1;
		public static final int DETAIL_ACTIVITY_IN_APP = 2;
		public static final int BROWSER = 3;
		private static final int[] ALL_MODES = new int[]{DETAIL_ACTIVITY, DETAIL_ACTIVITY_IN_APP, BROWSER};

		public static int[] values() {
			// Returns a copy so callers cannot alter ALL_MODES.
			return ALL_MODES.clone();
		}

		//Holds constants only
		protected OpenMode() {}
	}

	protected abstract String getFeedUrl();

	protected abstract Class<?> getDetailActivityClass();

	protected abstract boolean isMediaSupportEnabled();

	protected abstract String getActivityType();

	protected abstract String getActivityTitle();
	
	protected abstract void onRefreshStarted();
	
	protected abstract void onRefreshStopped();

	protected abstract Intent getUpIntent();
	
	/**
	 * Gets the Activity title for use in analytics.  Returns the result of a call to getActivityTitle
	 * by default, but should be overridden if the getActivityTitle method does not return a suitable activity
	 * title for use in Analytics.  For example, if the title of an activity is dynamic.
	 * 
	 * @return This activity's title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getActivityTitle();
	}

	/**
	 * Gets the Activity type for use in analytics.  Returns the result of a call to getActivityType
	 * by default, but should be overridden if the getActivityType method does not return a suitable activity
	 * type for use in Analytics.  For example, if the type of an activity is dynamic.
	 * 
	 * @return This activity's type.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return getActivityType();
	}	

	/**
	 * @return true if this is a details Activity; otherwise false
	 */
	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Determines whether a ToolBar is to be used for Compatibility
	 * @return true if toolbar is to be used, otherwise false
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Unregisters the RSSResponseReceiver, if registered
	 */
	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	/**
	 * Shows a running refresh on the refresh menu item, or remembers it until the menu exists
	 */
	protected final void showRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Ends the refresh shown on the refresh menu item
	 */
	protected final void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Called even when the menu item does not exist yet.
		onRefreshStopped();
		refreshPending = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before registerStartReceiver and refreshFeed, which both read it.
		feedUrl = getFeedUrl();
		registerStartReceiver();

		// Runs before initLoader so channelId is set when onCreateLoader builds its selection. The
		// onResume that follows calls refreshFeed again, but the registered response receiver
		// makes that second call a no-op.
		refreshFeed(false);

		if ((feedUrl != null) && (!feedUrl.equals(""))) {
			// With no feed URL no loader starts, so the list stays empty.
			getSupportLoaderManager().initLoader(1, null, this);
		}

		AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Creates a RSS Item CursorLoader.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		String[] projection = new String[]{"_id", "title",
				"summary", "description",
				"content", "link", "media_link",
				"pubdate", "_data",
				"thumb"};

		String selection = "channel_id = ?";
		// The id is bound once when the loader is created. initLoader reuses an existing loader
		// with id 1, so a later change to channelId does not reach it.
		String[] selectionArgs = new String[] { ((Long) channelId).toString() };

		return new CursorLoader(this, RssContract.ItemContract.CONTENT_URI, projection,
				selection, selectionArgs, null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// findItem returns null when the menu has no refresh item. The pending flag is then kept.
		refreshMenuItem = menu.findItem(R.id.refresh);

		// If a refresh started before the menu existed, show it now
		if (refreshPending) {
			showRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		
		switch (loader.getId()) {
			case 1:
				swapCursor(cursor);
				break;
		}		
	}

	@Override
	public void onLoaderReset(Loader loader) {
		swapCursor(null);
	}
	
	/**
	 * Called when one of the options menu buttons is pressed
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				// Bypasses the 5-minute throttle, but is still skipped while a refresh is running.
				refreshFeed(true);
				return true;
			
			default:
				// If we got here, the user's action was not recognized.
				// Invoke the superclass to handle it.
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Both receivers are removed and the service is stopped. An interrupted refresh leaves
		// last_update blank, so refreshFeed in onResume starts it again.
		if (startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		
		unregisterResponseReceiver();
		hideRefreshItem();
		
		stopService(new Intent(this, RssService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();

		registerStartReceiver();
		
		refreshFeed(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Registers a receiver that is notified when
	 * a request to download the feed is posted
	 */
	private void registerStartReceiver() {
		// onCreate and onResume both call this, and the null check prevents a second registration.
		if (startReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app312526.intent.action.FEED_STARTING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new RSSStartReceiver();
			registerReceiver(startReceiver, filter);
		}
	}
}
