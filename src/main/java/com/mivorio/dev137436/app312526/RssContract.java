package com.mivorio.dev137436.app312526;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Uris and column names of the RSS store served by RssProvider.
 */
public final class RssContract {
    /**
     * Must match the authority the provider is registered under, or resolving these uris finds no
     * provider.
     */
    public static final String AUTHORITY = "com.mivorio.dev137436.app312526.rss";
    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * The feeds. Inserting a channel whose link is already stored returns the stored row's uri
     * and leaves that row as it is.
     */
    public static final class ChannelContract implements BaseColumns {
        static final String TABLE = "channels";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);

        public static final String TITLE = "title";
        public static final String LINK = "link";
        /**
         * Date string (DateParser format) of the last completed refresh; empty while one runs.
         */
        public static final String LAST_UPDATE = "last_update";

        private ChannelContract() {}
    }

    /**
     * The items of every feed.
     */
    public static final class ItemContract implements BaseColumns {
        static final String TABLE = "items";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);

        /**
         * _id of the item's row in ChannelContract.
         */
        public static final String CHANNEL_ID = "channel_id";
        public static final String TITLE = "title";
        public static final String LINK = "link";
        /**
         * Plain text taken from the description, summary or content.
         */
        public static final String SUMMARY = "summary";
        /**
         * RSS description or Atom summary, as HTML.
         */
        public static final String DESCRIPTION = "description";
        /**
         * RSS content:encoded or Atom content, as HTML.
         */
        public static final String CONTENT = "content";
        /**
         * The enclosure's url.
         */
        public static final String MEDIA_LINK = "media_link";
        /**
         * Publication date in DateParser's stored format (as published if unreadable).
         */
        public static final String PUBDATE = "pubdate";
        /**
         * Path of a local copy of the media; nothing fills it yet.
         */
        public static final String DATA = "_data";
        /**
         * Url of the item's thumbnail image.
         */
        public static final String THUMB = "thumb";
        /**
         * Date string of the refresh that last saw the item in its feed.
         */
        public static final String LAST_UPDATE = "last_update";

        private ItemContract() {}
    }

    //Holds constants only
    private RssContract() {}
}
