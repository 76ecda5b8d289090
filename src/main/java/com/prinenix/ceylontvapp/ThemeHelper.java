/*
 * Sets the window background of the given activity to the color resource window_background; it
 * keeps no state and can be called on any activity.
 */
package com.prinenix.ceylontvapp;

import android.app.Activity;

/**
 * Applies the app's window theme to a screen once its layout is set.
 */
public class ThemeHelper {

    /**
     * Apply the theme's window background
     */
    public static void apply(Activity activity) {
        activity.getWindow().setBackgroundDrawableResource(R.color.window_background);
    }
}
