/*
 * Holds the small screen actions shared by the options menu and the activities: starting an
 * intent, going Up through the parent that MivorioActivity names, and showing an About dialog
 * built from the package's label and version name. navigateUp always finishes the calling screen,
 * after starting its parent when it has one.
 */
package com.mivorio.dev137436.app312526;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * Starts screens for the app's activities: plain launches, Up navigation and the About dialog.
 */
final class IntentLauncher {
    private IntentLauncher() {
    }

    /**
     * Starts the intent's activity.
     *
     * @throws android.content.ActivityNotFoundException when nothing handles the intent
     */
    static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    /**
     * Goes Up from the screen. When it has a parent it can reach, the parent is the first screen
     * its getParentClassNamesArray() names (relative to the package; the app's main screen), as
     * MivorioActivity.ParentNavigation decides. The parent is brought back with CLEAR_TOP and
     * SINGLE_TOP, so an instance already in the task is shown as it was, and the screen finishes.
     * Without a parent the screen only finishes.
     *
     * @return true, Up is always handled
     */
    static boolean navigateUp(AppCompatActivity activity) {
        if (activity instanceof MivorioActivity) {
            MivorioActivity screen = (MivorioActivity) activity;
            String[] parents = screen.getParentClassNamesArray();
            // Only the first parent name is used; a screen that is not a MivorioActivity, or has
            // no reachable parent, just finishes.
            if (screen.isParentReachable() && parents != null && parents.length > 0) {
                // Names are relative to the package: package a.b with parent MainActivity gives
                // a.b.MainActivity.
                String className = activity.getPackageName() + "." + parents[0];
                // A screen that is its own first parent starts nothing, so it is not launched
                // again over itself.
                if (!className.equals(activity.getClass().getName())) {
                    Intent upIntent = new Intent().setClassName(activity, className);
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(upIntent);
                }
            }
        }
        activity.finish();
        return true;
    }

    /**
     * Shows a dialog with the app's name and version.
     *
     * @return true, the item is handled
     */
    static boolean showAbout(AppCompatActivity activity) {
        PackageManager packageManager = activity.getPackageManager();
        CharSequence appName = activity.getApplicationInfo().loadLabel(packageManager);
        String message = appName.toString();
        try {
            String versionName = packageManager.getPackageInfo(activity.getPackageName(), 0).versionName;
            if (versionName != null) {
                // The version line is added only when the package reports a version name;
                // otherwise the dialog shows the name alone.
                message += "\n" + activity.getString(R.string.about_version, versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed; the name alone is shown otherwise.
        }
        // The OK button has no listener and only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.about)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
}
