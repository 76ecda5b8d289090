/*
 * Looks up the launcher activity through the package manager's launch intent, drives it through
 * create, start and resume with Robolectric, and prints the action bar title followed by the list
 * rows numbered from 1.
 */
package com.prinenix.ceylontvapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): does the host's part only. It launches the manifest's launcher activity
 * in Robolectric and prints what the screen shows: the action bar title and the rows of its list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Throws if the manifest declares no launcher activity, because the launch intent is then
        // null.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Called by reflection because the class is only known at run time; a launcher without a
        // public getSupportActionBar throws NoSuchMethodException.
        Object actionBar = cls.getMethod("getSupportActionBar").invoke(activity);
        System.out.println("== " + actionBar.getClass().getMethod("getTitle").invoke(actionBar));
        ListView list = activity.findViewById(android.R.id.list);
        // Without an android.R.id.list view or an adapter, only the title line is printed.
        ListAdapter rows = list == null ? null : list.getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            System.out.println((i + 1) + ". " + rows.getItem(i));
        }
    }
}
