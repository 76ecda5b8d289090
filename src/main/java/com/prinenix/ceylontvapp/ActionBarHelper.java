/*
 * Static helpers that each screen calls while it sets up its action bar and options menu. A
 * screen's ActionBarConfig.resolve applies the title passed in EXTRA_TITLE and decides whether
 * home navigates up. configure then sets the home button from that answer, and applyTheme or
 * refreshTheme paints the bar with the colour from getThemeId. inflateMenu and handleOptionsItem
 * provide the common items, so a screen handles only its own ids and passes the rest here.
 */
package com.prinenix.ceylontvapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Sets up the action bar of every screen and handles the options items they share.
 */
public class ActionBarHelper {

    /**
     * The extra that carries the title a screen was launched with
     */
    public static final String EXTRA_TITLE = "com.prinenix.ceylontvapp.extra.TITLE";

    /**
     * Resolves how a screen shows in the action bar.
     */
    public static class ActionBarConfig {

        /**
         * Apply the launch title of the activity and tell whether it shows up navigation
         * @param activity The activity
         * @param kind The kind of screen; "list" screens are sections of the dashboard
         * @return true if the home button navigates up
         */
        public boolean resolve(Activity activity, String kind) {
            // Without an intent or without the extra, title stays null and the activity keeps the
            // title it already had.
            String title = activity.getIntent() != null ? activity.getIntent().getStringExtra(EXTRA_TITLE) : null;
            if (title != null && title.length() > 0) {
                activity.setTitle(title);
            }
            // Only the exact kind "list" gives true; null or any other kind gives false. equals is
            // called on the literal, so a null kind cannot throw.
            return "list".equals(kind);
        }
    }

    /**
     * Configure the home button of an action bar
     * @param actionBar The action bar
     * @param root Is this the root screen?
     * @param showUp Should home navigate up?
     */
    public static void configure(ActionBar actionBar, boolean root, boolean showUp) {
        // Root screens never show up navigation: root=true with showUp=true gives false, while
        // root=false with showUp=true gives true.
        boolean up = !root && showUp;
        actionBar.setDisplayHomeAsUpEnabled(up);
        actionBar.setHomeButtonEnabled(up);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * Set the title of an action bar
     */
    public static void setActionBarTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    /**
     * Get the theme of the action bar: a colour resource
     */
    public static int getThemeId(Activity activity) {
        return R.color.action_bar_background;
    }

    /**
     * Apply the theme to the action bar
     */
    public static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
        refreshTheme(actionBar, themeId);
    }

    /**
     * Apply the theme to the action bar again, for example when the screen starts
     * @param actionBar The action bar, may be null
     * @param themeId The colour resource, or 0 or less for none
     */
    public static void refreshTheme(ActionBar actionBar, int themeId) {
        // A missing action bar or a themeId of 0 or less changes nothing, so callers can pass
        // either without checking first.
        if (actionBar != null && themeId > 0) {
            // The colour is resolved through the bar's themed context, then wrapped in a
            // ColorDrawable that becomes the background.
            int color = actionBar.getThemedContext().getResources().getColor(themeId);
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /**
     * Add the common options items
     */
    public static void inflateMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.default_options_menu, menu);
    }

    /**
     * Handle the common options items: home goes to the dashboard, about shows dialog 0
     * @return true if the item was consumed
     */
    @SuppressWarnings("deprecation")
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home always starts the dashboard anew; it does not finish the current screen.
            activity.startActivity(Dashboard_000.createIntent(activity));
            return true;
        case R.id.about:
            activity.showDialog(0);
            return true;
        }
        // Any other id is left for the calling screen to handle.
        return false;
    }

    /**
     * Get the name shown for the app in texts such as "listening to ..."
     */
    public static String getAppName(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }

    /**
     * Get the dashboard title of a section
     * @param index The row of the section, or -1
     */
    public static String getActivityTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // An index outside the array falls back to the app name. With three titles, index 1 gives
        // the second title, while -1 or 3 gives R.string.app_name.
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
