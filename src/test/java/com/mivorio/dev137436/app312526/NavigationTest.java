/*
 * Checks, under Robolectric, that Up on the episode screen and on an RSS item page starts the
 * right parent screen with clear-top and single-top set, and that the About entry shows the app
 * name and version. Each test creates an AppHost first, builds screens with Robolectric, and calls
 * step or runUntil on the host after each tap so queued work runs. clickFirstRow is the shared
 * path from a list to its child: it lays the list out until a row exists, taps it and returns the
 * started intent, which the test then uses to build the next activity.
 */
package com.mivorio.dev137436.app312526;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

/**
 * Up from the episode screen and the item pages, and the About dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Tests mask the real flags with this value, so extra flags pass but a missing one fails. For
     * example, CLEAR_TOP|SINGLE_TOP|NEW_TASK & UP_FLAGS still equals UP_FLAGS.
     */
    private static final int UP_FLAGS = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;

    @Test
    public void upFromEpisodeReturnsToList() {
        AppHost host = new AppHost();
        Podcast7026 list = Robolectric.buildActivity(Podcast7026.class).setup().visible().get();
        Intent open = clickFirstRow(host, list);
        assertEquals(Podcast7026_Episode.class.getName(), open.getComponent().getClassName());

        // Built from the very intent the row tap produced, so the screen gets the same extras a
        // real launch would.
        Podcast7026_Episode episode = Robolectric.buildActivity(Podcast7026_Episode.class, open).setup().get();
        host.step();
        // The screen's texts take the toolbar theme's text colour (ThemeUtils).
        assertEquals(Color.WHITE, ((TextView) episode.findViewById(R.id.time_current)).getCurrentTextColor());
        // clickMenuItem returns true only when the activity handled the item; android.R.id.home is
        // the toolbar Up arrow.
        assertTrue(shadowOf(episode).clickMenuItem(android.R.id.home));

        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast7026.class.getName(), up.getComponent().getClassName());
        assertEquals(UP_FLAGS, up.getFlags() & UP_FLAGS);
        // Up must also close the episode screen, not just start the list.
        assertTrue(episode.isFinishing());
    }

    @Test
    public void upFromItemPageLaunchesFeedsUpIntent() throws Exception {
        AppHost host = new AppHost();
        try (TestServer server = new TestServer()) {
            // A single-item RSS 2.0 feed, so the feed screen's first row is "First story".
            String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
                    + "<item><title>First story</title><link>http://news.example.com/1</link>"
                    + "<description>Body</description></item></channel></rss>";
            // Registered before the feed screen is built, so the feed is in place when the screen
            // fills its list.
            server.serve("http://feeds.example.com/rss.xml", "application/rss+xml",
                    feed.getBytes(StandardCharsets.UTF_8));
            Rss83298 feedScreen = Robolectric.buildActivity(Rss83298.class).setup().visible().get();
            Intent open = clickFirstRow(host, feedScreen);
            // The feed screen hands its own intent to the item page under "UP_INTENT"; the page
            // must start that intent on Up.
            Intent passed = open.getParcelableExtra("UP_INTENT");
            assertEquals(Rss83298.class.getName(), passed.getComponent().getClassName());

            RSSClassicContentActivity page =
                    Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
            host.step();
            assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));

            Intent up = shadowOf(page).getNextStartedActivity();
            // filterEquals compares action, data, type, component and categories but ignores
            // extras and flags. The flags are therefore checked on their own on the next line.
            assertTrue(up.filterEquals(passed));
            assertEquals(UP_FLAGS, up.getFlags() & UP_FLAGS);

            // Opened without an up intent, Up leaves the page and shares nothing
            open.removeExtra("UP_INTENT");
            RSSClassicContentActivity plain =
                    Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
            host.step();
            assertTrue(shadowOf(plain).clickMenuItem(android.R.id.home));
            Intent next = shadowOf(plain).getNextStartedActivity();
            // Passes if nothing was started, or if what was started is not an ACTION_SEND share.
            assertTrue(next == null || !Intent.ACTION_SEND.equals(next.getAction()));
            assertTrue(plain.isFinishing());
        }
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        new AppHost();
        Podcast7026 list = Robolectric.buildActivity(Podcast7026.class).setup().get();
        assertTrue(shadowOf(list).clickMenuItem(R.id.about));

        // getLatestDialog returns the dialog most recently shown in this run.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message is also the assertion text, so a failure prints what the dialog actually
        // said.
        assertTrue(message, message.contains(list.getString(R.string.app_name)));
        // The manifest's android:versionName.
        assertTrue(message, message.contains("1.0"));
    }

    /** Waits for the list's first row, taps it and returns the activity it starts. */
    private static Intent clickFirstRow(AppHost host, Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Each poll measures the list and lays it out at 480x800; without a layout pass the
        // RecyclerView creates no children and getChildCount stays 0. Polling stops at the first
        // row or when the 20000 limit runs out.
        assertTrue(host.runUntil(() -> {
            recycler.measure(0, 0);
            recycler.layout(0, 0, 480, 800);
            return recycler.getChildCount() > 0;
        }, 20000));
        recycler.getChildAt(0).performClick();
        // Stepping after the click lets the click's queued work run before the started intent is
        // read.
        host.step();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }
}
