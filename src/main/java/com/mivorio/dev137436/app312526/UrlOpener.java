/*
 * A single static helper that hands a url string to whichever app handles ACTION_VIEW for it,
 * starting that activity from the given context. The class is never instantiated.
 */
package com.mivorio.dev137436.app312526;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links outside the app.
 */
final class UrlOpener {
    /**
     * Opens the url in the browser (ACTION_VIEW).
     *
     * @throws android.content.ActivityNotFoundException when no app can show the url
     */
    static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    //Holds static methods only
    private UrlOpener() {}
}
