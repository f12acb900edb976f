/*
 * Static ad entry points that do no ad work: every load variant ends in hideContainer, and
 * showInterstitial runs its action at once on the calling thread. The lifecycle hooks are empty,
 * so callers may invoke them in any order or not at all.
 */
package com.mivorio.dev137436.app312526;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN: the ad service is not rebuilt in this project, so no ad is ever loaded or shown.
 * The load calls leave the ad container empty (and hidden, so it takes no room), and
 * showInterstitial runs the launch action at once, so the screen change it guards still happens.
 * The activity callbacks have nothing to track.
 */
final class AdHelper {

    private AdHelper() {
    }

    /**
     * Loads no ad; the container (null when the layout lacks one) stays empty.
     */
    static void loadAds(Activity activity, LinearLayout container) {
        hideContainer(container);
    }

    /**
     * The ad type and the suppressAdMob flag change nothing; only the container is hidden.
     */
    static void loadAdsOfType(Activity activity, LinearLayout container, AdConfig.AdType type, boolean suppressAdMob) {
        hideContainer(container);
    }

    static void loadAd(Activity activity, LinearLayout container) {
        hideContainer(container);
    }

    static void loadBanner(Activity activity, LinearLayout container) {
        hideContainer(container);
    }

    /**
     * No interstitial exists, so the action runs straight away.
     */
    static void showInterstitial(Activity activity, AdLaunchAction action) {
        // Runs on the caller's thread, so startActivity is called before this method returns.
        action.run();
    }

    /**
     * Without an ad service there is no interstitial pacing to reset on restart.
     */
    static void onActivityRestart() {
    }

    /**
     * Without an ad service there is no ad view to pause when a screen stops.
     */
    static void onActivityStopped(Activity activity) {
    }

    private static void hideContainer(LinearLayout container) {
        // The null check lets layouts without an ad container call every load method.
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }
}
