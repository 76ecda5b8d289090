/*
 * Builds the About dialog from the app's own package info. The version name is looked up through
 * the package manager and put, together with the app name, into the about_text string.
 */
package com.prinenix.ceylontvapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

/**
 * Builds the dialogs the screens share.
 */
public class DialogFactory {

    /**
     * Create the About dialog (dialog 0): the app name and its version
     */
    public static Dialog create(Activity activity) {
        // Stays empty if the lookup fails, so the dialog still shows, just without a version.
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // no version to show
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.about)
                .setMessage(activity.getString(R.string.about_text, activity.getString(R.string.app_name), version))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
