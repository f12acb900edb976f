/*
 * Checks the parsing layer under the RSS reader: RssService turning RSS 2.0 and Atom feeds into
 * item rows, DateParser reading feed date formats, and the content provider's handling of a
 * channel inserted twice. TestServer supplies the feeds, and refresh runs the service's work
 * directly on the test thread. item reads a stored row back as one pipe-joined string in COLUMNS
 * order, so each expected item is compared in a single assertion. A channel row is inserted first,
 * and its id is passed to refresh and used again to look the items up.
 */
package com.mivorio.dev137436.app312526;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.mivorio.dev137436.app312526.RssContract.ChannelContract;
import com.mivorio.dev137436.app312526.RssContract.ItemContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * The rules under the RSS reader: feed parsing, dates, and how the store keeps channels.
 */
@RunWith(RobolectricTestRunner.class)
public class RssParsingTest {
    /**
     * Field order of the strings that item returns; every expected item string in the first test
     * follows it.
     */
    private static final String COLUMNS = "title,link,summary,description,content,pubdate,media_link,thumb";

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void rss2AndAtomItemsAreReadIntoTheirColumns() throws Exception {
        // The first item carries escaped HTML in description, CDATA in content:encoded, an audio
        // enclosure and a media thumbnail; the second has only a guid, an unreadable pubDate and
        // an image enclosure.
        String rss = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\""
                + " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
                + "<channel><title>Channel</title><link>http://feeds.example.com/</link>"
                + "<item><title>Fish &amp; chips</title><link>http://feeds.example.com/r1</link>"
                + "<description>&lt;p&gt;Hot &lt;b&gt;and&lt;/b&gt; fresh&lt;/p&gt;</description>"
                + "<content:encoded><![CDATA[<p>The full story</p>]]></content:encoded>"
                + "<pubDate>Tue, 05 Mar 2024 15:07:09 +0100</pubDate>"
                + "<enclosure url=\"http://feeds.example.com/r1.mp3\" type=\"audio/mpeg\" length=\"10\"/>"
                + "<media:thumbnail url=\"http://feeds.example.com/r1.jpg\"/></item>"
                + "<item><title>No link</title><guid>http://feeds.example.com/r2</guid>"
                + "<description><![CDATA[Plain <i>words</i>]]></description><pubDate>sometime soon</pubDate>"
                + "<enclosure url=\"http://feeds.example.com/r2.png\" type=\"image/png\" length=\"10\"/></item>"
                + "</channel></rss>";
        // The first entry has an enclosure link, a link with no rel, XHTML content and a source
        // with its own title; the second has an HTML title, alternate and related links, both
        // published and updated, and HTML content.
        String atom = "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>Atom channel</title><link href=\"http://feeds.example.com/\"/>"
                + "<entry><title>Atom one</title><id>urn:a1</id>"
                + "<link rel=\"enclosure\" href=\"http://feeds.example.com/a1.jpg\" type=\"image/jpeg\"/>"
                + "<link href=\"http://feeds.example.com/a1\"/><updated>2024-03-05T14:07:09Z</updated>"
                + "<summary>Short one</summary><content type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\">"
                + "<p>Long &amp;lt; <a href=\"http://feeds.example.com/x\">one</a></p></div></content>"
                + "<source><title>Elsewhere</title></source></entry>"
                + "<entry><title type=\"html\">Atom &lt;em&gt;two&lt;/em&gt;</title>"
                + "<link rel=\"alternate\" href=\"http://feeds.example.com/a2\"/><link rel=\"related\" href=\"http://feeds.example.com/other\"/>"
                + "<published>2024-03-04T10:00:00.250+02:00</published><updated>2024-03-06T00:00:00Z</updated>"
                + "<content type=\"html\">&lt;p&gt;Two&lt;/p&gt;</content></entry></feed>";
        // Each feed gets its own channel row, so item can tell the two feeds' items apart by
        // channel_id.
        long rssChannel = channel("http://feeds.example.com/rss.xml");
        long atomChannel = channel("http://feeds.example.com/atom.xml");
        try (TestServer server = new TestServer()) {
            server.serve("http://feeds.example.com/rss.xml", "application/rss+xml", rss.getBytes("UTF-8"));
            server.serve("http://feeds.example.com/atom.xml", "application/atom+xml", atom.getBytes("UTF-8"));
            refresh("http://feeds.example.com/rss.xml", rssChannel);
            refresh("http://feeds.example.com/atom.xml", atomChannel);
        }
        // The summary is the description with its markup stripped, the description keeps the
        // unescaped HTML, and the +0100 pubDate is stored as UTC ISO text with milliseconds, one
        // hour earlier.
        assertEquals("Fish & chips|http://feeds.example.com/r1|Hot and fresh|<p>Hot <b>and</b> fresh</p>"
                + "|<p>The full story</p>|2024-03-05T14:07:09.000Z|http://feeds.example.com/r1.mp3"
                + "|http://feeds.example.com/r1.jpg", item(rssChannel, "http://feeds.example.com/r1"));
        // The guid stands for a missing link; an unreadable date is kept as published; an image
        // enclosure is the thumbnail
        assertEquals("No link|http://feeds.example.com/r2|Plain words|Plain <i>words</i>|null|sometime soon"
                + "|http://feeds.example.com/r2.png|http://feeds.example.com/r2.png",
                item(rssChannel, "http://feeds.example.com/r2"));
        // The Atom summary fills both summary and description. The XHTML content is serialised
        // without its namespace declaration, and its escaped entity stays escaped. The enclosure
        // link fills both media_link and thumb, and the source's title does not replace the
        // entry's.
        assertEquals("Atom one|http://feeds.example.com/a1|Short one|Short one"
                + "|<div><p>Long &amp;lt; <a href=\"http://feeds.example.com/x\">one</a></p></div>"
                + "|2024-03-05T14:07:09.000Z|http://feeds.example.com/a1.jpg|http://feeds.example.com/a1.jpg",
                item(atomChannel, "http://feeds.example.com/a1"));
        // The HTML title is unescaped into markup and the alternate link wins over the related
        // one. Published wins over updated, so 10:00:00.250 at +02:00 is stored as 08:00:00.250Z.
        // The summary is the content's text, with no description and no media.
        assertEquals("Atom <em>two</em>|http://feeds.example.com/a2|Two|null|<p>Two</p>|2024-03-04T08:00:00.250Z|null|null",
                item(atomChannel, "http://feeds.example.com/a2"));
    }

    @Test
    public void rssAndAtomDatesAreReadAndOthersAreNull() {
        Date date = DateParser.parse("Tue, 05 Mar 2024 14:07:09 GMT");
        // The parsed instant in milliseconds since the epoch; every string in the loop below must
        // give this same Date.
        assertEquals(1709647629000L, date.getTime());
        // A missing weekday, a two-digit year, the Z zone and ISO 8601 with an offset all reach
        // the same instant.
        for (String same : new String[]{"5 Mar 2024 14:07:09 +0000", "Tue, 05 Mar 24 14:07:09 Z",
                "2024-03-05T14:07:09Z", "2024-03-05T15:07:09+01:00"}) {
            assertEquals(same, date, DateParser.parse(same));
        }
        // Without seconds the time falls on the minute: 15:07 at +0100 is 14:07:00 UTC, 9000 ms
        // before the instant above.
        assertEquals(1709647620000L, DateParser.parse("Tue, 05 Mar 2024 15:07 +0100").getTime());
        // Digits finer than milliseconds do not count: .123456 gives 123 ms past the base instant.
        assertEquals(1709647629123L, DateParser.parse("2024-03-05T14:07:09.123456Z").getTime());
        // Null and calendar-impossible days give null instead of rolling over into another day or
        // month.
        for (String unreadable : new String[]{null, "2024-02-30T10:00:00Z", "Tue, 32 Mar 2024 10:00:00 GMT"}) {
            assertNull(unreadable, DateParser.parse(unreadable));
        }
    }

    @Test
    public void aChannelIsStoredOncePerLink() {
        long channel = channel("http://feeds.example.com/rss.xml");
        // The stamp shows whether the second insert below kept the row or replaced it with a fresh
        // one.
        ContentValues stamp = new ContentValues();
        stamp.put(ChannelContract.LAST_UPDATE, "2024-03-05T14:07:09.000Z");
        resolver.update(ChannelContract.CONTENT_URI, stamp, "_id=?", new String[]{String.valueOf(channel)});
        // Inserting the same link again returns the existing id rather than making a new row.
        assertEquals(channel, channel("http://feeds.example.com/rss.xml"));
        try (Cursor cursor = resolver.query(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channel),
                null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("2024-03-05T14:07:09.000Z", cursor.getString(cursor.getColumnIndexOrThrow("last_update")));
        }
        // A different link gets its own row.
        assertNotEquals(channel, channel("http://feeds.example.com/other.xml"));
    }

    /**
     * Inserts a channel with the URL as both title and link, and returns the id taken from the
     * last segment of the inserted row's URI.
     */
    private long channel(String url) {
        ContentValues values = new ContentValues();
        values.put("title", url);
        values.put("link", url);
        return ContentUris.parseId(resolver.insert(ChannelContract.CONTENT_URI, values));
    }

    /**
     * Builds the service through Robolectric and calls onHandleIntent directly instead of starting
     * it, so the fetch runs on the test thread and the rows can be read as soon as it returns.
     */
    private static void refresh(String url, long channelId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RssService.class);
        intent.putExtra("URL", url);
        intent.putExtra("CHANNEL_ID", channelId);
        intent.putExtra("MEDIA_SUPPORT", true);
        Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent);
    }

    /** The COLUMNS of the channel's item with the link, joined by "|". */
    private String item(long channelId, String link) {
        try (Cursor cursor = resolver.query(ItemContract.CONTENT_URI, COLUMNS.split(","),
                "channel_id=? AND link=?", new String[]{String.valueOf(channelId), link}, null)) {
            // Exactly one row per channel and link, so an item stored twice by a parse would fail
            // here.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // String.valueOf and StringBuilder.append both turn a null column into the text null,
            // which is how the expected strings mark empty fields.
            StringBuilder text = new StringBuilder(String.valueOf(cursor.getString(0)));
            for (int i = 1; i < cursor.getColumnCount(); i++) {
                text.append('|').append(cursor.getString(i));
            }
            return text.toString();
        }
    }
}
