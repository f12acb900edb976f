/*
 * Changes only the pager's decision on whether a child may take a horizontal drag; everything else
 * is ViewPager's own behaviour.
 */
package com.mivorio.dev137436.app312526;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager whose horizontal drags scroll a page's ExtendedWebView while the web content can
 * still scroll that way, and turn the page only at the content's edge.
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Returning true keeps the drag in the web view; false lets the pager turn the page.
        if (checkV && (v instanceof ExtendedWebView)) {
            // A drag of dx to the right scrolls the content towards its left edge
            return ((ExtendedWebView) v).canScrollHorizontalDirection(-dx);
        }
        // Other views, and every call with checkV false, keep ViewPager's default check.
        return super.canScroll(v, checkV, dx, x, y);
    }
}
