/*
 * Exercises the feed screen Rss83298 and the item page RSSClassicContentActivity end to end under
 * Robolectric, with TestServer answering the feed URLs with RSS built by rss and item. Each test
 * builds an activity, lets AppHost run until a condition on the views holds, and then reads what a
 * user would see. rows gives the title, summary and date of each list row, spinning looks for a
 * visible progress bar in the toolbar, and pageText reads the page the pager shows. Server hit
 * counts tell whether a screen fetched, and the app's recorded activity and service starts show
 * what a click or menu item launched.
 */
package com.mivorio.dev137436.app312526;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The RSS reader's jobs, against the feed at the app's own URL served by TestServer.
 */
@RunWith(RobolectricTestRunner.class)
public class RssReaderTest {
    private static final String FEED = "http://feeds.example.com/rss.xml";
    /**
     * A second feed, served only to the OtherFeed screen.
     */
    private static final String OTHER_FEED = "http://weather.example.com/rss.xml";
    /** Dates at noon UTC show the same day in (almost) any time zone. */
    private static final String ITEM_1 = item("Spring concert", "http://feeds.example.com/news/1",
            "&lt;p&gt;The choir sings &lt;b&gt;tonight&lt;/b&gt;.&lt;/p&gt;", "Tue, 05 Mar 2024 12:07:09 GMT");
    private static final String ITEM_2 = item("Library hours", "http://feeds.example.com/news/2",
            "Open late on Fridays.", "Mon, 04 Mar 2024 12:00:00 +0000");

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void openingTheFeedListsItsItemsOnceEveryFiveMinutesAndRefreshAddsNewOnes() throws Exception {
        try (TestServer server = new TestServer()) {
            // Slow enough (3 s after the first of two kilobytes) to see the refresh while it runs
            server.serve(FEED, 200, "application/rss+xml", rss(ITEM_1, ITEM_2, padding()).getBytes("UTF-8"), 3000);
            AppHost host = new AppHost();
            ActivityController<Rss83298> first = Robolectric.buildActivity(Rss83298.class).setup();
            // Waiting for the first hit instead of the finished list catches the screen while the
            // slow answer is still being sent.
            assertTrue(host.runUntil(() -> server.hits(FEED) == 1, 10000));
            assertTrue("spinner while fetching", spinning(first.get()));
            // No rows while the spinner shows: nothing is listed before the fetch completes.
            assertEquals(0, rows(first.get()).size());

            assertTrue(host.runUntil(() -> rows(first.get()).size() == 2 && !spinning(first.get()), 20000));
            // The summary column shows the description's text with the markup stripped, and rows
            // run newest first.
            assertEquals("Spring concert|The choir sings tonight.|Mar 5, 2024", rows(first.get()).get(0));
            assertEquals("Library hours|Open late on Fridays.|Mar 4, 2024", rows(first.get()).get(1));
            // Destroying the first screen before opening the second makes the second start from
            // the stored rows alone.
            first.pause().stop().destroy();

            // Reopened at once: the stored items, no fetch
            server.serve(FEED, "application/rss+xml", rss(ITEM_1, ITEM_2).getBytes("UTF-8"));
            Rss83298 second = Robolectric.buildActivity(Rss83298.class).setup().get();
            // No service was started for the reopened screen, so it did not fetch.
            assertNull(shadowOf(app).peekNextStartedService());
            assertTrue(host.runUntil(() -> rows(second).size() == 2, 10000));
            assertFalse(spinning(second));
            assertEquals(1, server.hits(FEED));

            // Refresh from the menu fetches again; the newer item comes first
            server.serve(FEED, "application/rss+xml", rss(item("Road works", "http://feeds.example.com/news/3",
                    "Main Street is closed.", "Wed, 06 Mar 2024 11:30:00 GMT"), ITEM_1, ITEM_2).getBytes("UTF-8"));
            // onOptionsItemSelected returns true when the screen handles the refresh item.
            assertTrue(second.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
            assertTrue(host.runUntil(() -> rows(second).size() == 3 && !spinning(second), 20000));
            assertEquals(2, server.hits(FEED));
            // The new item has the latest date, so it heads the list.
            assertEquals("Road works|Main Street is closed.|Mar 6, 2024", rows(second).get(0));
        }
    }

    @Test
    public void tappingAnItemOpensItsPageAndSwipingShowsItsNeighbours() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve(FEED, "application/rss+xml", rss(
                    item("Fresh news", "http://feeds.example.com/news/a", "A text.", rfc822(2 * 3600 * 1000L)),
                    item("Older news", "http://feeds.example.com/news/b", "&lt;p&gt;B &lt;i&gt;text&lt;/i&gt;&lt;/p&gt;", rfc822(5 * 3600 * 1000L)),
                    item("Oldest news", "http://feeds.example.com/news/c", "C text.", rfc822(9 * 3600 * 1000L))).getBytes("UTF-8"));
            AppHost host = new AppHost();
            Rss83298 list = listed(host, 3);

            // Child 1 is the middle row, the second-newest item.
            recycler(list).getChildAt(1).performClick();
            // The click starts the content activity, and that intent is used to build the page.
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(RSSClassicContentActivity.class.getName(), open.getComponent().getClassName());
            RSSClassicContentActivity page = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
            ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
            String older = "Older news|5 hours ago|<p>B <i>text</i></p>";
            // The page opens on the clicked item, with the unescaped HTML description as its web
            // content.
            assertTrue(host.runUntil(() -> older.equals(pageText(page)), 10000));
            assertEquals(3, pager.getAdapter().getCount());

            // A right swipe brings the newer neighbour, and left swipes go back and then on to the
            // older one; each step waits for the pager to settle.
            swipe(pager, 1);
            String fresh = "Fresh news|2 hours ago|A text.";
            assertTrue(host.runUntil(() -> fresh.equals(pageText(page)), 10000));
            swipe(pager, -1);
            assertTrue(host.runUntil(() -> older.equals(pageText(page)), 10000));
            swipe(pager, -1);
            String oldest = "Oldest news|9 hours ago|C text.";
            assertTrue(host.runUntil(() -> oldest.equals(pageText(page)), 10000));
        }
    }

    @Test
    public void shareFromARowAndFromThePage() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve(FEED, "application/rss+xml", rss(ITEM_1, ITEM_2).getBytes("UTF-8"));
            AppHost host = new AppHost();
            Rss83298 list = listed(host, 2);

            // The row's action view shares the item through a chooser that wraps an ACTION_SEND
            // carrying the title, a colon and the link.
            recycler(list).getChildAt(1).findViewById(R.id.actionView).performClick();
            Intent chooser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("Library hours: http://feeds.example.com/news/2", send.getStringExtra(Intent.EXTRA_TEXT));

            // getNextStartedActivity already took the chooser off the queue above, so the next
            // intent is the page this click opens.
            recycler(list).getChildAt(0).performClick();
            RSSClassicContentActivity page = Robolectric.buildActivity(RSSClassicContentActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            // A non-null pageText means a page is in place before sharing from the menu.
            assertTrue(host.runUntil(() -> pageText(page) != null, 10000));
            assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
            // Sharing from the page sends ACTION_SEND directly, without a chooser.
            send = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("Spring concert: http://feeds.example.com/news/1", send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /** A feed screen of another subclass, for another feed. */
    public static class OtherFeed extends Rss83298 {
        @Override
        protected String getFeedUrl() {
            return OTHER_FEED;
        }
    }

    @Test
    public void backFromAnotherFeedsScreenTheListKeepsItsOwnFeed() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve(FEED, "application/rss+xml", rss(ITEM_1, ITEM_2).getBytes("UTF-8"));
            server.serve(OTHER_FEED, "application/rss+xml", rss(item("Sunny", "http://weather.example.com/1",
                    "Warm all week.", "Mon, 04 Mar 2024 12:00:00 GMT")).getBytes("UTF-8"));
            AppHost host = new AppHost();
            ActivityController<Rss83298> first = Robolectric.buildActivity(Rss83298.class).setup();
            assertTrue(host.runUntil(() -> rows(first.get()).size() == 2 && !spinning(first.get()), 20000));
            // Paused and stopped but not destroyed, so the first screen can be brought back after
            // the other one.
            first.pause().stop();
            host.step();
            ActivityController<OtherFeed> other = Robolectric.buildActivity(OtherFeed.class).setup();
            assertTrue(host.runUntil(() -> rows(other.get()).size() == 1 && !spinning(other.get()), 20000));
            other.pause().stop().destroy();
            host.step();

            // After the other screen has run, the first screen's refresh must still fetch its own
            // feed: its hits go to 2 while the other feed stays at 1.
            first.restart().resume();
            assertTrue(first.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
            assertTrue(host.runUntil(() -> server.hits(FEED) == 2 && !spinning(first.get()), 20000));
            assertEquals(1, server.hits(OTHER_FEED));
        }
    }

    @Test
    public void aFailingFeedEndsTheSpinnerAndKeepsTheList() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve(FEED, "application/rss+xml", rss(ITEM_1, ITEM_2).getBytes("UTF-8"));
            AppHost host = new AppHost();
            Rss83298 list = listed(host, 2);
            // The rows before the failures, compared after each failed refresh.
            List<String> before = rows(list);

            // First a 404 with a body, then a 200 HTML page; neither answer is a feed.
            server.serve(FEED, 404, "text/plain", "gone".getBytes("UTF-8"), 0);
            list.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            // Waiting on refreshDone as well makes the row check run after the refresh has
            // finished, not before it starts.
            assertTrue(host.runUntil(() -> refreshDone() && !spinning(list), 20000));
            assertEquals(2, server.hits(FEED));
            // A failed refresh leaves the listed rows as they were.
            assertEquals(before, rows(list));

            server.serve(FEED, "text/html", "<html><body><p>Moved<br></p></body></html>".getBytes("UTF-8"));
            list.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            assertTrue(host.runUntil(() -> refreshDone() && !spinning(list), 20000));
            assertEquals(3, server.hits(FEED));
            assertEquals(before, rows(list));
        }
    }

    /** Whether the feed screen has stamped the end of its refresh on the channel (blank while it runs). */
    private boolean refreshDone() {
        try (Cursor cursor = app.getContentResolver().query(RssContract.ChannelContract.CONTENT_URI,
                new String[]{"last_update"}, "link=?", new String[]{FEED}, null)) {
            // False while the channel row does not exist yet.
            return cursor.moveToFirst() && !cursor.getString(0).isEmpty();
        }
    }

    /** Opens the feed screen and waits for its fetch to list the rows. */
    private static Rss83298 listed(AppHost host, int count) {
        Rss83298 list = Robolectric.buildActivity(Rss83298.class).setup().get();
        assertTrue(host.runUntil(() -> rows(list).size() == count && !spinning(list), 20000));
        return list;
    }

    private static RecyclerView recycler(Rss83298 list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    /** Title|summary|date of each row shown; a hidden field is empty. */
    private static List<String> rows(Rss83298 list) {
        List<String> rows = new ArrayList<>();
        RecyclerView recycler = recycler(list);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // The order of the ids gives the title|summary|date order used in the expected
            // strings.
            rows.add(text(row, R.id.titleView) + "|" + text(row, R.id.subtitleView) + "|" + text(row, R.id.badgeView));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // Views that are gone or invisible read as empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Whether the toolbar shows the refresh spinner. */
    private static boolean spinning(Rss83298 list) {
        return findShownProgressBar(list.findViewById(R.id.toolbar));
    }

    private static boolean findShownProgressBar(View view) {
        if (view instanceof ProgressBar) {
            // isShown is false when the bar or any of its ancestors is hidden, so a bar inside a
            // hidden container does not count.
            return view.isShown();
        }
        // Depth-first search; the first shown bar ends it.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findShownProgressBar(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Drags the pager 70% of its width to the right (1) or left (-1), as a finger does. */
    private static void swipe(ViewPager pager, int direction) {
        long time = SystemClock.uptimeMillis();
        // Starting 15% from the left for a right drag, or 85% for a left one, leaves room for the
        // 70% of travel: on a 1000-px pager a right drag runs from 150 to 850.
        float x = pager.getWidth() * (direction > 0 ? 0.15f : 0.85f);
        float y = pager.getHeight() / 2f;
        float step = direction * pager.getWidth() * 0.07f;
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 20 ms apart, each 7% of the width, then the up event at 220 ms on the end
            // point.
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, MotionEvent.ACTION_MOVE, x + step * i, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x + step * 10, y, 0));
    }

    /**
     * Title|age|content of the page the pager shows once the screen is drawn (which moves a
     * scrolling pager on), or null while none is in place.
     */
    static String pageText(RSSClassicContentActivity page) {
        ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
        View root = page.getWindow().getDecorView();
        // Drawing the whole window into an off-screen bitmap lays out and advances the pager
        // before its children are read.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        for (int i = 0; i < pager.getChildCount(); i++) {
            View view = pager.getChildAt(i);
            // The child whose left edge equals the pager's scroll offset is the one in view; a
            // width of 0 skips pages that are not laid out yet.
            if (view.getWidth() > 0 && view.getLeft() == pager.getScrollX()) {
                return text(view, R.id.rss_content_title) + "|" + text(view, R.id.rss_content_age) + "|"
                        + shadowOf((ExtendedWebView) view.findViewById(R.id.rss_content_web)).getLastLoadDataWithBaseURL().data;
            }
        }
        return null;
    }

    static String item(String title, String link, String description, String pubDate) {
        // Values are concatenated as given, so callers pass descriptions already escaped, as in
        // the &lt;p&gt; strings above, and the parser then reads them as HTML text.
        return "<item><title>" + title + "</title><link>" + link + "</link><description>" + description
                + "</description><pubDate>" + pubDate + "</pubDate></item>";
    }

    static String rss(String... items) {
        // Every feed shares the same channel title and link; only the items change.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Town news</title>"
                + "<link>http://feeds.example.com/</link>" + String.join("", items) + "</channel></rss>";
    }

    /** A comment that makes the feed over a kilobyte long. */
    private static String padding() {
        StringBuilder text = new StringBuilder("<!--");
        // The 1100 spaces plus the comment markers come to more than one 1024-byte chunk on their
        // own, so a slow answer pauses at least twice.
        for (int i = 0; i < 1100; i++) {
            text.append(' ');
        }
        return text.append("-->").toString();
    }

    /** The RFC 822 date of the given time before now. */
    private static String rfc822(long millisAgo) {
        // Locale.US keeps the day and month names in English, and GMT fixes the zone, whatever the
        // JVM's defaults are.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(System.currentTimeMillis() - millisAgo));
    }
}
