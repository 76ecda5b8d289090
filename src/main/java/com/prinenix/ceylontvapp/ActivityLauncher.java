/*
 * Opens a dashboard section given only its simple class name, by loading the class through
 * reflection. An Activity subclass is started with the section's title in
 * ActionBarHelper.EXTRA_TITLE. Any other class is built with its public no-argument constructor
 * and asked to run its own intent through runIntent(Context).
 */
package com.prinenix.ceylontvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Opens a section: an activity by its class name, or a class that runs its own intent (the store links).
 */
public class ActivityLauncher {

    private static final String TAG = "ActivityLauncher";

    private final Activity activity;

    private final Intent intent;

    /**
     * A launcher for a prepared intent
     */
    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * Start the prepared intent
     */
    public void launch() {
        activity.startActivity(intent);
    }

    /**
     * Open a section by its simple class name in this package
     * @param activity The activity that opens it
     * @param className The simple class name
     * @param title The section's title
     */
    public static void launch(Activity activity, String className, String title) {
        // The app's package name is the prefix, so a className "Radio" resolves to that package
        // name followed by ".Radio".
        final String fullName = activity.getPackageName() + "." + className;
        try {
            Class<?> cls = Class.forName(fullName);
            if (Activity.class.isAssignableFrom(cls)) {
                Intent intent = new Intent(activity, cls);
                intent.putExtra(ActionBarHelper.EXTRA_TITLE, title);
                activity.startActivity(intent);
            } else {
                Object target = cls.getConstructor().newInstance();
                // The title is not passed on here; the target gets only the calling activity as
                // its Context.
                cls.getMethod("runIntent", Context.class).invoke(target, activity);
            }
        } catch (ReflectiveOperationException e) {
            // A missing class, constructor or method, or an exception thrown inside runIntent, is
            // only logged, so the request opens nothing.
            Log.e(TAG, "Cannot open " + fullName, e);
        }
    }
}
