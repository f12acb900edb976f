/*
 * A single Robolectric test that brings up both screens against a local feed and records what they
 * show. The feed is registered with TestServer under the app's own feed url string before anything
 * starts. One AppHost then runs both screens in turn. For each screen, show builds the activity,
 * lets the host run, lays the window out at 480 by 800, prints every visible non-empty TextView
 * depth first and saves the drawn bitmap as a PNG.
 */
package com.mivorio.dev137436.app312526;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app: launches its two launcher screens with Robolectric as the host, prints the
 * text each one shows and writes a picture of it under target/screens/. The feed's placeholder
 * host can't be reached, so TestServer stands in for it with a small feed of its own.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // try-with-resources closes the server after both screens, even if one of them fails.
        try (TestServer server = new TestServer()) {
            server.serve(RuntimeEnvironment.getApplication().getString(R.string.rss_feed_url), "application/rss+xml",
                    RssReaderTest.rss(
                            RssReaderTest.item("Spring concert", "http://feeds.example.com/news/1",
                                    "The choir sings tonight.", "Tue, 05 Mar 2024 12:07:09 GMT"),
                            RssReaderTest.item("Library hours", "http://feeds.example.com/news/2",
                                    "Open late on Fridays.", "Mon, 04 Mar 2024 12:00:00 GMT"),
                            RssReaderTest.item("Road works", "http://feeds.example.com/news/3",
                                    "Main Street is closed next week.", "Sun, 03 Mar 2024 12:00:00 GMT"))
                            .getBytes("UTF-8"));
            // The host is created once, so the second screen meets the services the first one left
            // running.
            AppHost host = new AppHost();
            show(host, Podcast7026.class, "podcast");
            show(host, Rss83298.class, "rss");
        }
    }

    private static void show(AppHost host, Class<? extends Activity> screen, String name) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().visible().get();
        // Three seconds of stepping gives the feed fetch and the service traffic time to finish
        // before the window is read.
        host.run(3000);

        View root = activity.getWindow().getDecorView();
        // The window is measured and laid out by hand at a fixed 480 by 800, so the printed text
        // and the picture do not depend on the test's display.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        System.out.println("== " + screen.getSimpleName());
        printText(root);

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The quality argument is ignored for lossless PNG, and the file is overwritten on each
        // run.
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printText(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden branch is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
