/*
 * Fixes the order that every screen's start-up runs in: the theme from the intent, the framework's
 * creation, the subclass's layout, then toolbar setup that needs that layout, and finally, one
 * main-thread message later, the colour and ad hooks. The handler and the afterCreate runnable are
 * the only shared state, and onDestroy withdraws the runnable so that the hooks do not run after
 * the screen is destroyed. ParentNavigation and IntentLauncher.navigateUp read the same
 * getParentClassNamesArray names to decide on Up and to perform it.
 */
package com.mivorio.dev137436.app312526;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate applies the "ThemeResourceId" extra, lets the screen set
 * its layout through the setContentView() hook, and makes the layout's Toolbar (R.id.toolbar)
 * the action bar, with Up when the screen has a parent to go back to. Once the screen is up it
 * reports the toolbar colours through onToolbarSwatchReady and calls onDelayedAdLoad. Home and
 * About in the options menu go to NavigationHelper.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Int extra: a theme resource to use instead of the manifest's.
     */
    static final String EXTRA_THEME_RESOURCE_ID = "ThemeResourceId";

    /**
     * Colour value meaning "no colour found, use the theme".
     */
    static final int NO_SWATCH = 0xffffffff;

    /**
     * Bound to the thread that constructs the activity, the main thread, so afterCreate runs
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Runs once after onCreate, when the screen has set up its views.
     */
    private final Runnable afterCreate = new Runnable() {
        @Override
        public void run() {
            // A screen that returns true from getHandleCustomWindowColor gets no
            // onToolbarSwatchReady call from here; when the call is made the text colour is always
            // NO_SWATCH, and the ad hook runs in both cases.
            if (!getHandleCustomWindowColor()) {
                onToolbarSwatchReady(getToolbarColor(), NO_SWATCH);
            }
            onDelayedAdLoad();
        }
    };

    /**
     * Sets the screen's layout with setContentView(int).
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True for a screen that shows one item of a list.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True when Up should be offered: the screen has a parent screen to go to.
     */
    protected abstract boolean isParentReachable();

    /**
     * True when the layout has a Toolbar (R.id.toolbar) to use as the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Names of the screens Up may go to, relative to the package (as in activity_000_classes).
     */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_THEME_RESOURCE_ID)) {
            // The theme has to be set before super.onCreate and before the layout is inflated for
            // it to apply; the default 0 is never used because hasExtra was checked.
            setTheme(intent.getIntExtra(EXTRA_THEME_RESOURCE_ID, 0));
        }
        super.onCreate(savedInstanceState);

        // The layout is set before the toolbar lookup below, which searches it for R.id.toolbar.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A screen that enables the toolbar but whose layout has none gets no action bar setup
            // and no Up from here.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }

        // Posting defers the hooks until the current main-thread message, this onCreate included,
        // has finished, so a subclass's code after super.onCreate runs before them.
        this.handler.post(this.afterCreate);
    }

    @Override
    protected void onDestroy() {
        // Removes an afterCreate that is still pending, so it does not call the hooks on a
        // destroyed screen.
        this.handler.removeCallbacks(this.afterCreate);
        super.onDestroy();
    }

    /**
     * False when the base reports the toolbar colours through onToolbarSwatchReady after
     * onCreate; a screen that colours its window itself returns true.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The toolbar colours: bgColor is the toolbar's background colour, textColor the colour for
     * text on it. Either is 0xffffffff when there is none, meaning "use the theme".
     */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    /**
     * Called once after onCreate, on the main thread; screens load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int resId) {
        setToolbarTitle(getText(resId));
    }

    public void setToolbarTitle(CharSequence title) {
        setTitle(title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * The shared end of the screens' onCreateOptionsMenu(Menu), after they have inflated their
     * menu with inflater: runs the framework's menu creation and gives the value to return,
     * true when the menu is to be shown and showMenu is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // With the framework's default result of true, the value returned is just showMenu.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // NavigationHelper gets the item first; only the items it leaves unhandled reach the
        // framework.
        if (NavigationHelper.onMenuItemSelected(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private int getToolbarColor() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background gives a colour; any other drawable, or a missing
            // toolbar, gives NO_SWATCH. An opaque white background has the same value 0xffffffff,
            // so it too is reported as no colour.
            if (background instanceof ColorDrawable) {
                return ((ColorDrawable) background).getColor();
            }
        }
        return NO_SWATCH;
    }

    /**
     * Decides whether a screen has a parent screen to go Up to.
     */
    public static class ParentNavigation {

        /**
         * True when the activity names a parent screen and is not itself one of the top-level
         * screens it names. The parent is the first name in the activity's
         * getParentClassNamesArray() (the app's main screen, as in activity_000_classes). style
         * is the navigation style the screen uses; the Up arrow exists only in the toolbar
         * ("material") style.
         */
        public boolean isReachable(Activity activity, String style) {
            // The constant-first equals makes a null style count as not material.
            if (!"material".equals(style) || !(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            // Any listed name equal to the activity's own class, not only the first, makes it a
            // top-level screen without Up.
            for (String parent : parents) {
                if ((activity.getPackageName() + "." + parent).equals(activity.getClass().getName())) {
                    return false;
                }
            }
            return true;
        }
    }
}
