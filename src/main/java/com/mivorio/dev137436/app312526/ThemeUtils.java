/*
 * Static helpers that read values from a context's theme: the resource id behind a reference
 * attribute, a context wrapped in another theme, and the primary text colour. None of them keeps
 * any state.
 */
package com.mivorio.dev137436.app312526;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme attribute helpers.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Resolves a theme attribute of reference type, for example R.attr.toolbar_theme.
     *
     * @return the resource id the attribute points to, or 0 if it does not resolve
     */
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at a style yields that
        // style's id. False from resolveAttribute means the theme lacks the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return the context wrapped in the given theme, whose attributes then override the context's
     */
    static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * @return the theme's primary text colour (android:textColorPrimary, its default state when it
     * is a colour state list), or black if the theme has none
     */
    static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            // The typed array is pooled, so it is recycled in finally even when getColor throws.
            a.recycle();
        }
    }
}
