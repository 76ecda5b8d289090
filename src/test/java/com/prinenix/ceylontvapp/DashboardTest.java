package com.prinenix.ceylontvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void showsSectionsOpensStoreRowAndAbout() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = dashboard.getListView();
        assertEquals(classes.length, list.getAdapter().getCount());
        for (int i = 0; i < classes.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }
        assertEquals(dashboard.getString(R.string.app_name), dashboard.getSupportActionBar().getTitle());

        // The store row is found by its class string, not its position, so a reordering of the
        // arrays still finds it.
        int row = java.util.Arrays.asList(classes).indexOf("Market39353");
        shadowOf(list).performItemClick(row);
        Intent store = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://" + dashboard.getString(R.string.Market39353_sublink), store.getDataString());

        // every other row opens its section's screen with the row's title
        for (int i = 0; i < classes.length; i++) {
            // Rows whose class starts with Market open the store rather than a screen, so they are
            // skipped here.
            if (!classes[i].startsWith("Market")) {
                shadowOf(list).performItemClick(i);
                Intent section = shadowOf(dashboard).getNextStartedActivity();
                // The started component is the package name, a dot and the class string from the
                // array.
                assertEquals(dashboard.getPackageName() + "." + classes[i], section.getComponent().getClassName());
                assertEquals(titles[i], section.getStringExtra(ActionBarHelper.EXTRA_TITLE));
            }
        }

        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.about));
        // getLatestDialog returns the dialog shown most recently, here the About one.
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
    }
}
