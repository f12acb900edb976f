/*
 * Builds one feed item's page from the arguments that newInstance stores. onCreateView reads them
 * back, fills the title and age views, and loads the HTML content into the WebView. Clicks on
 * links in the content go through the WebViewClient, and clicks on the title go through openLink.
 * Either route loads the url in the same WebView or hands it to the browser, showing a toast when
 * no app can open it.
 */
package com.mivorio.dev137436.app312526;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One RSS item page: its title, its age and its HTML content. The links of the content, and the
 * title (which opens the item's link), open in this page's WebView when openLinkInApp is set,
 * otherwise in the browser.
 */
public class RSSContentFragment extends Fragment {
    /**
     * Keys of the arguments Bundle; newInstance writes and onCreateView reads under these same
     * keys, so both must change together.
     */
    private static final String ARG_TITLE = "TITLE";
    private static final String ARG_LINK = "LINK";
    private static final String ARG_CONTENT_TEXT = "CONTENT_TEXT";
    private static final String ARG_TIME_AGO = "TIME_AGO";
    private static final String ARG_OPEN_LINK_IN_APP = "OPEN_LINK_IN_APP";

    /**
     * @param title         the item's title
     * @param link          the item's link, or ""
     * @param contentText   the item's content as HTML
     * @param timeAgo       the item's age as text, or ""
     * @param openLinkInApp true to open links in the page, false for the browser
     * @return the page
     */
    public static RSSContentFragment newInstance(String title, String link, String contentText, String timeAgo, boolean openLinkInApp) {
        // The values go into arguments rather than fields because the system restores a fragment's
        // arguments when it re-creates the fragment through its no-argument constructor.
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_LINK, link);
        args.putString(ARG_CONTENT_TEXT, contentText);
        args.putString(ARG_TIME_AGO, timeAgo);
        args.putBoolean(ARG_OPEN_LINK_IN_APP, openLinkInApp);

        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        final String link = args.getString(ARG_LINK);
        final boolean openLinkInApp = args.getBoolean(ARG_OPEN_LINK_IN_APP);
        String timeAgo = args.getString(ARG_TIME_AGO);

        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        // Final so that the title listener and the WebViewClient created below can capture it.
        final ExtendedWebView webView = (ExtendedWebView) view.findViewById(R.id.rss_content_web);

        TextView titleView = (TextView) view.findViewById(R.id.rss_content_title);
        titleView.setText(args.getString(ARG_TITLE));
        // The title is clickable only when the link is neither null nor empty; otherwise it stays
        // plain text.
        if ((link != null) && !link.equals("")) {
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLink(webView, link, openLinkInApp);
                }
            });
        }

        TextView ageView = (TextView) view.findViewById(R.id.rss_content_age);
        ageView.setText(timeAgo);
        // A null or empty age uses GONE, so the view takes no space in the layout.
        ageView.setVisibility(((timeAgo == null) || timeAgo.equals("")) ? View.GONE : View.VISIBLE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (openLinkInApp) {
                    // The WebView loads it itself
                    return false;
                }
                // Outside in-app mode, returning true cancels every navigation started from the
                // content, and passing false forces the browser route.
                openLink(webView, url, false);
                return true;
            }
        });
        // Relative links and images resolve against the item's link
        webView.loadDataWithBaseURL(((link == null) || link.equals("")) ? null : link,
                args.getString(ARG_CONTENT_TEXT), "text/html", "UTF-8", null);

        return view;
    }

    /**
     * Used by the title listener and by the WebViewClient. In-app mode replaces the item's HTML
     * with the loaded url in the same WebView.
     */
    private void openLink(WebView webView, String url, boolean inApp) {
        if (inApp) {
            webView.loadUrl(url);
        } else {
            // When no activity can handle the url, the ActivityNotFoundException is caught and a
            // short toast reports it, so the fragment does not crash.
            try {
                UrlOpener.openInBrowser(getActivity(), url);
            } catch (ActivityNotFoundException anf) {
                Toast.makeText(getActivity(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
