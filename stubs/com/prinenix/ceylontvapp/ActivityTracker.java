package com.prinenix.ceylontvapp;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad and analytics layer, which is not rebuilt here: every screen reports its
 * lifecycle to it and hands it its content layout, and the hooks show and send nothing. Only launch
 * really acts: it opens the screen it is given.
 */
public class ActivityTracker {

    /**
     * Hand over the content layout that the layer would decorate (may be null)
     */
    public static void attach(Activity activity, LinearLayout contentLayout) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onBackPressed(Activity activity) {
    }

    public static void onRestart() {
    }

    /**
     * Open a screen through its launcher
     */
    public static void launch(Activity activity, ActivityLauncher launcher) {
        launcher.launch();
    }
}
