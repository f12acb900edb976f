package com.mivorio.dev137436.app312526;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

/**
 * Activity that displays details of a RSS Channel Item.
 *
 */
public class RSSClassicContentActivity extends RSSContentActivity
{
    public final class ClassicPagerAdapter extends ContentPagerAdapter
    {
        /**
         * Constructor
         *
         * @param aFragmentManager The hosting FragmentManager to use when referencing hosted fragments
         */
        public ClassicPagerAdapter(Context context, FragmentManager aFragmentManager)
        {
            super(context, aFragmentManager);
        }

        /**
         * Creates a Fragment for a page, based on the Cursor passed in.
         *
         * @param cursor Cursor positioned on the item to show
         * @return a new content Fragment for the item
         */
        @Override
        public final Fragment createFragment(Cursor cursor)
        {
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String text = getContentText(cursor);

            // Stays empty when pubdate is missing or unparseable.
            String timeAgo = "";
            String pubDateString = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            if ((pubDateString != null) && (!pubDateString.equals(""))) {
                Date pubDate = DateParser.parse(pubDateString);
                // Measured once when the page is created, so a kept page shows the age at that
                // moment.
                Date now = new Date();
                if (pubDate != null) {
                    timeAgo = DateParser.getTimeAgo(pubDate, now);
                }
            }

            return (RSSContentFragment.newInstance(title, link, text, timeAgo, openLinkInApp));
        }
    }

    /**
     * Gets the menu ID for options menu.
     */
    @Override
    protected final int getOptionsMenuResId()
    {
        // Chooses the menu from the link of the page currently shown. Note that this moves the
        // adapter's cursor.
        Cursor cursor = pagerAdapter.getCursor();
        String link = "";

        if ((cursor != null) && (pager != null)) {
            cursor.moveToPosition(pager.getCurrentItem());
            link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }

        // The refresh-capable menu appears only when links open in the app and the current item
        // has a link.
        if (openLinkInApp && !link.equals("")) {
            return R.menu.rss_content_options_menu;
        } else {
            return R.menu.rss_content_options_menu_no_refresh;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    /**
     * Gets the names of parent classes of the activity, to be used for implementing up navigation.
     * These parent classes will be used to build the back stack in order described in the array.
     *
     * @return An array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // An empty array gives up navigation no parent classes to put on the back stack.
        return new String[]{};
    }

    /**
     * @return true if this Activity has a parent reachable by swiping the icon
     */
    @Override
    protected boolean isParentReachable() {
        return true;
    }

    /**
     * Determines whether a ToolBar is to be used for Compatibility
     *
     * @return true if toolbar is to be used, otherwise false
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @return true if this is a details Activity; otherwise false
     */
    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected final ContentPagerAdapter createPagerAdapter() {
        return new ClassicPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager createPager() {
        // The layout's pager must be a WebViewPager, or this cast throws.
        return (WebViewPager) findViewById(R.id.pager);
    }

    @Override
    protected void setContentView() { setContentView(R.layout.rss_details_main); }
}
