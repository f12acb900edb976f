/*
 * A Runnable that holds an activity and an intent and calls startActivity with them when run,
 * which is how AdHelper.showInterstitial performs the screen change.
 */
package com.mivorio.dev137436.app312526;

import android.app.Activity;
import android.content.Intent;

/**
 * The screen change that follows an interstitial: starts the intent from the activity.
 */
public class AdLaunchAction implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public AdLaunchAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        this.activity.startActivity(this.intent);
    }
}
