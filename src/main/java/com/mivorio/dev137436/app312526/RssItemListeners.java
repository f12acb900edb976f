package com.mivorio.dev137436.app312526;

import android.database.Cursor;

/**
 * Callbacks of the RSS item list.
 */
public final class RssItemListeners {
    /**
     * Called when a list item is tapped.
     */
    public interface ItemOpenListener {
        /**
         * @param cursor   the list's cursor, moved to the tapped item
         * @param position the item's position in the list
         */
        void onItemOpen(Cursor cursor, int position);
    }

    /**
     * Called when the Share action of a list item is tapped.
     */
    public interface ItemShareListener {
        /**
         * @param cursor   the list's cursor, moved to the item
         * @param position the item's position in the list
         */
        void onItemShare(Cursor cursor, int position);
    }

    //Holds interfaces only
    private RssItemListeners() {}
}
