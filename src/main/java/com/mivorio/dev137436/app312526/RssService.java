/*
 * Runs one feed refresh per intent on the IntentService worker thread. fetchItems downloads the
 * feed, and parseFeed and readItem turn each item or entry into values; none of this writes
 * anything. saveItems then upserts those values through the content resolver. The volatile stopped
 * flag, set on destroy, is checked while parsing and again before and during saving, so a stopped
 * job writes little or nothing. readText keeps element content as markup, and toPlainText reduces
 * it to a one-line summary.
 */
package com.mivorio.dev137436.app312526;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.text.HtmlCompat;
import android.text.TextUtils;
import android.util.Xml;

import com.mivorio.dev137436.app312526.RssContract.ItemContract;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Downloads an RSS 2.0, RSS 1.0 or Atom feed and stores its items under a channel of
 * RssContract.
 *
 * Extras: "URL" (String), "CHANNEL_ID" (long), "MEDIA_SUPPORT" (boolean: store enclosures and
 * thumbnails), "REMOVE_ITEMS_NOT_IN_FEED" (boolean: delete the channel's items this refresh did
 * not see). It sends the global broadcasts FEED_STARTING ("URL") when a job starts and
 * FEED_PROCESSED ("URL", "STARTING" false) when it ends, whether it succeeded or not.
 * After a successful refresh the refresh date is stored in the shared preferences
 * "com.mivorio.dev137436.app312526.RssRefreshDates" under the channel id, and every item seen
 * carries that date in last_update.
 */
public class RssService extends IntentService {

    public static final String ACTION_FEED_STARTING = "com.mivorio.dev137436.app312526.intent.action.FEED_STARTING";
    public static final String ACTION_FEED_PROCESSED = "com.mivorio.dev137436.app312526.intent.action.FEED_PROCESSED";

    private static final String REFRESH_DATES_PREFERENCES = "com.mivorio.dev137436.app312526.RssRefreshDates";

    /**
     * Matched against getNamespace, which returns these uris only because parseFeed turns on
     * namespace processing.
     */
    private static final String NAMESPACE_CONTENT = "http://purl.org/rss/1.0/modules/content/";
    private static final String NAMESPACE_MEDIA = "http://search.yahoo.com/mrss/";

    /**
     * A read that stalls longer than this throws an IOException, which counts as a failed refresh.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 30000;
    private static final int READ_TIMEOUT_MILLIS = 60000;

    /**
     * Set by stopService; the running job then stops reading and writing, and still reports
     * FEED_PROCESSED.
     */
    private volatile boolean stopped;

    public RssService() {
        super("RssService");
    }

    @Override
    public void onDestroy() {
        // Written on the main thread and read by the worker loops, hence volatile; a new service
        // instance starts with false again.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        boolean removeItemsNotInFeed = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

        // Sent before the try, so every STARTING is followed by the PROCESSED in the finally
        // block, even for a malformed url, whose MalformedURLException is an IOException.
        sendFeedBroadcast(ACTION_FEED_STARTING, url);
        try {
            // Taken once, before the download, so every item saved in this refresh and the stored
            // preference share one value, and items from earlier refreshes carry older values.
            String refreshDate = DateParser.getCurrentDateString();
            List<ContentValues> items = fetchItems(url, mediaSupport);

            // parseFeed returns only the items read so far once stopped is set; such a partial
            // list is never saved, so items that merely went unread are not deleted.
            if (!stopped) {
                saveItems(channelId, items, refreshDate, removeItemsNotInFeed);
            }
        } catch (IOException | XmlPullParserException e) {
            // The stored items are left as they were.
            e.printStackTrace();
        } finally {
            // The finally block also runs on runtime exceptions, so listeners always get the end
            // of the job.
            Intent processed = createFeedIntent(ACTION_FEED_PROCESSED, url);
            processed.putExtra("STARTING", false);
            sendBroadcast(processed);
        }
    }

    private void sendFeedBroadcast(String action, String url) {
        sendBroadcast(createFeedIntent(action, url));
    }

    private static Intent createFeedIntent(String action, String url) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", url);
        return intent;
    }

    /**
     * Downloads and parses the feed. Nothing is written here, so a failure part way leaves the
     * store untouched.
     *
     * @return the items in feed order, as ItemContract values without channel_id and last_update
     */
    private List<ContentValues> fetchItems(String url, boolean mediaSupport) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);

            // getResponseCode sends the request; any status other than 200 becomes an IOException,
            // handled like a network failure.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode);
            }

            InputStream in = connection.getInputStream();
            try {
                return parseFeed(in, mediaSupport);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private List<ContentValues> parseFeed(InputStream in, boolean mediaSupport) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With this set, getName returns local names and getNamespace returns the uri; for
        // example, <content:encoded> arrives as "encoded" and <rdf:RDF> as "RDF".
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // The encoding is taken from the XML declaration
        parser.setInput(in, null);

        // nextTag throws if anything other than whitespace stands before the root element.
        parser.nextTag();
        String root = parser.getName();
        // rss: RSS 2.0; RDF: RSS 1.0; feed: Atom
        if (!root.equals("rss") && !root.equals("RDF") && !root.equals("feed")) {
            throw new XmlPullParserException("Not an RSS or Atom feed: <" + root + ">", parser, null);
        }

        List<ContentValues> items = new ArrayList<>();
        int event;
        while (((event = parser.next()) != XmlPullParser.END_DOCUMENT) && !stopped) {
            // Items are found by local name at any depth, so RSS 2.0 items inside <channel> and
            // RSS 1.0 items beside it are both found; readItem consumes everything up to the
            // item's end tag.
            if ((event == XmlPullParser.START_TAG)
                    && (parser.getName().equals("item") || parser.getName().equals("entry"))) {
                items.add(readItem(parser, mediaSupport));
            }
        }
        return items;
    }

    /**
     * Reads one RSS item or Atom entry; the parser is on its start tag and is left on its end tag.
     */
    private static ContentValues readItem(XmlPullParser parser, boolean mediaSupport) throws IOException, XmlPullParserException {
        // The item's END_TAG reports this same depth and its direct children report depth + 1. For
        // example, with the item at depth 3, its <title> is at 4 and the loop ends at the </item>
        // at 3.
        int depth = parser.getDepth();
        String title = null;
        String link = null;
        String guid = null;
        String description = null;
        String content = null;
        String pubDate = null;
        String updated = null;
        String mediaLink = null;
        String mediaType = null;
        String thumb = null;

        int event;
        while (((event = parser.next()) != XmlPullParser.END_TAG) || (parser.getDepth() > depth)) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // Media elements are taken at any depth and never reach the switch, so media:content
            // or media:title cannot overwrite content or title.
            if (NAMESPACE_MEDIA.equals(parser.getNamespace())) {
                // media:thumbnail, directly or inside media:group
                if (name.equals("thumbnail") && (thumb == null)) {
                    thumb = parser.getAttributeValue(null, "url");
                }
                continue;
            }
            // Only the item's own children; not e.g. the title of an Atom <source>
            if (parser.getDepth() != depth + 1) {
                continue;
            }

            // A repeated title, guid, description, content or date overwrites the earlier one,
            // while link and enclosure keep the first one found.
            switch (name) {
                case "title":
                    title = readText(parser);
                    break;
                case "link":
                    String href = parser.getAttributeValue(null, "href");
                    if (href == null) {
                        // RSS: the link is the element's text
                        link = readText(parser);
                    } else {
                        // Atom: rel is "alternate" when absent
                        String rel = parser.getAttributeValue(null, "rel");
                        if ((rel == null) || rel.equals("alternate")) {
                            if (link == null) {
                                link = href;
                            }
                        } else if (rel.equals("enclosure") && (mediaLink == null)) {
                            mediaLink = href;
                            mediaType = parser.getAttributeValue(null, "type");
                        }
                    }
                    break;
                case "guid":
                case "id":
                    guid = readText(parser);
                    break;
                case "description":
                case "summary":
                    description = readText(parser);
                    break;
                // A content:encoded element replaces any content read before it and is replaced by
                // a later one.
                case "encoded":
                    if (NAMESPACE_CONTENT.equals(parser.getNamespace())) {
                        content = readText(parser);
                    }
                    break;
                // Atom's content, or any other non-media element named content, without a
                // namespace check.
                case "content":
                    content = readText(parser);
                    break;
                case "pubDate":
                case "published":
                case "date":
                    pubDate = readText(parser);
                    break;
                case "updated":
                    updated = readText(parser);
                    break;
                case "enclosure":
                    if (mediaLink == null) {
                        mediaLink = parser.getAttributeValue(null, "url");
                        mediaType = parser.getAttributeValue(null, "type");
                    }
                    break;
            }
        }

        // An RSS guid is a permalink unless said otherwise
        if ((link == null) && (guid != null) && guid.startsWith("http")) {
            link = guid;
        }
        // An Atom entry with only <updated> gets that as its date.
        if (pubDate == null) {
            pubDate = updated;
        }
        // An image enclosure serves as thumbnail when there is no media:thumbnail
        if ((thumb == null) && (mediaType != null) && mediaType.startsWith("image/")) {
            thumb = mediaLink;
        }

        ContentValues values = new ContentValues();
        // Title and link are never null; saveItems relies on an empty link to choose matching by
        // title.
        values.put(ItemContract.TITLE, title == null ? "" : title);
        values.put(ItemContract.LINK, link == null ? "" : link);
        values.put(ItemContract.DESCRIPTION, description);
        values.put(ItemContract.CONTENT, content);
        // The summary prefers the description, so an Atom entry with only content takes its
        // summary from the content.
        values.put(ItemContract.SUMMARY, toPlainText(description != null ? description : content));
        Date date = DateParser.parse(pubDate);
        // A date DateParser cannot read is stored as it came, and then sorts among the formatted
        // dates as plain text.
        values.put(ItemContract.PUBDATE, date == null ? pubDate : DateParser.format(date));
        // Without media support the keys are absent, so an update leaves an item's stored media
        // link and thumbnail as they were.
        if (mediaSupport) {
            values.put(ItemContract.MEDIA_LINK, mediaLink);
            values.put(ItemContract.THUMB, thumb);
        }
        return values;
    }

    /**
     * Reads the content of the current element. Text is returned as it is (an HTML description
     * arrives as escaped text or CDATA); nested elements (Atom xhtml content) are written back as
     * markup.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The parser is on the element's start tag and is left on its matching end tag, which
        // readItem's depth loop expects.
        int depth = parser.getDepth();
        StringBuilder text = new StringBuilder();

        int event;
        while (((event = parser.next()) != XmlPullParser.END_TAG) || (parser.getDepth() > depth)) {
            if (event == XmlPullParser.TEXT) {
                // Text directly in the element is kept as it is, while text inside nested elements
                // is escaped again because it is rebuilt as markup. For example, <div>a &lt;
                // b</div> comes back as "<div>a &lt; b</div>" and not "a < b".
                text.append(parser.getDepth() > depth ? TextUtils.htmlEncode(parser.getText()) : parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                // Element and attribute names are local names, so namespace prefixes are dropped
                // from the rebuilt markup.
                text.append('<').append(parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    text.append(' ').append(parser.getAttributeName(i)).append("=\"")
                            .append(TextUtils.htmlEncode(parser.getAttributeValue(i))).append('"');
                }
                text.append('>');
            } else if (event == XmlPullParser.END_TAG) {
                text.append("</").append(parser.getName()).append('>');
            }
        }
        // An empty or whitespace-only element gives "" rather than null.
        return text.toString().trim();
    }

    /**
     * @return the text of an HTML fragment on one line, or null for null
     */
    private static String toPlainText(String html) {
        if (html == null) {
            return null;
        }
        // Images become U+FFFC object characters; drop them
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                .replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim();
    }

    /**
     * Writes the items of the channel: an item already stored under the same link is updated,
     * any other is added. Items without a link are matched by title.
     */
    private void saveItems(long channelId, List<ContentValues> items, String refreshDate, boolean removeItemsNotInFeed) {
        ContentResolver cr = getContentResolver();
        String channel = String.valueOf(channelId);

        for (ContentValues values : items) {
            // Returning here skips the deletion and the stored refresh date, so an interrupted
            // save removes nothing and the previous refresh date stays.
            if (stopped) {
                return;
            }
            // Every update writes all these values, including last_update, so an updated item
            // carries this refresh's date and survives the deletion below.
            values.put(ItemContract.CHANNEL_ID, channelId);
            values.put(ItemContract.LAST_UPDATE, refreshDate);

            String link = values.getAsString(ItemContract.LINK);
            int count;
            // Items without a link all share "", so their title tells them apart within the
            // channel; two such items with the same title update the same row.
            if (link.equals("")) {
                count = cr.update(ItemContract.CONTENT_URI, values, "channel_id=? AND link=? AND title=?",
                        new String[]{channel, link, values.getAsString(ItemContract.TITLE)});
            } else {
                count = cr.update(ItemContract.CONTENT_URI, values, "channel_id=? AND link=?",
                        new String[]{channel, link});
            }
            // Nothing matched, so the item is new; when several stored rows match, all of them
            // were updated and none is added.
            if (count == 0) {
                cr.insert(ItemContract.CONTENT_URI, values);
            }
        }

        if (removeItemsNotInFeed) {
            // SQLite compares the TEXT stamps as strings; items seen in this refresh hold exactly
            // refreshDate, so only rows with an earlier-sorting last_update are removed.
            cr.delete(ItemContract.CONTENT_URI, "channel_id=? AND last_update<?", new String[]{channel, refreshDate});
        }

        // apply writes in the background and does not wait for the file.
        getSharedPreferences(REFRESH_DATES_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(channel, refreshDate).apply();
    }
}
