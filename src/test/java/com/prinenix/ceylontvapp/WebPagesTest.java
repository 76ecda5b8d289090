/*
 * Builds each web screen through Robolectric's full lifecycle and checks its WebView through the
 * shadow: the last URL loaded, the number of reloads, and what the WebViewClient answers to
 * shouldOverrideUrlLoading. Any activity a screen starts is read from the activity shadow's queue
 * of started intents. Each test loops over the screens in SCREENS, so one screen that behaves
 * differently fails the whole test. The start pages are per-screen string resources, and the tests
 * expect them to point at the loopback address.
 */
package com.prinenix.ceylontvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The three web page screens: Custompage210067 and Facebook44331 (one code, two flags) and Facebook53464
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * The intent extra that carries a page path relative to the screen's asset folder.
     */
    private static final String NAVIGATION_PAGE = "com.prinenix.ceylontvapp.NAVIGATION_PAGE";

    private static final Class<?>[] SCREENS = {Custompage210067.class, Facebook44331.class, Facebook53464.class};

    private static Activity start(Class<?> screen, Intent intent) {
        return Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    /**
     * Maps a screen to its start URL resource; any class other than the first two gets
     * Facebook53464's.
     */
    private static int startUrl(Class<?> screen) {
        return screen == Custompage210067.class ? R.string.Custompage210067_webview_content
                : screen == Facebook44331.class ? R.string.Facebook44331_webview_content : R.string.Facebook53464_webview_content;
    }

    @Test
    public void eachScreenLoadsItsStartPageAndRefreshReloadsIt() {
        for (Class<?> screen : SCREENS) {
            // A null intent gives Robolectric's default intent, which carries no NAVIGATION_PAGE,
            // so the screen opens its start page.
            Activity activity = start(screen, null);
            WebView webView = webView(activity);
            assertEquals(activity.getString(startUrl(screen)), shadowOf(webView).getLastLoadedUrl());
            assertTrue(activity.getString(startUrl(screen)).startsWith("http://127.0.0.1:"));

            // clickMenuItem is true only when the screen handles R.id.refresh, and that click must
            // reload exactly once.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
            assertEquals(screen.getSimpleName(), 1, shadowOf(webView).getReloadInvocations());
        }
    }

    @Test
    public void dialerAndStoreLinksOpenTheirApps() throws Exception {
        // Declares a browser that resolves plain http VIEW intents; it only matters once
        // checkActivities(true) makes startActivity check that a target exists.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null);
            WebView webView = webView(activity);
            WebViewClient client = shadowOf(webView).getWebViewClient();

            // true means the screen handled the link itself; a tel: link becomes an ACTION_DIAL
            // intent carrying the same data.
            assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+94112345678"));
            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:+94112345678", dial.getDataString());

            // Activity checking is off by default, so the market: intent is started unchanged,
            // whether or not an app could take it.
            assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.prinenix.ceylontvapp"));
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(screen.getSimpleName(), "market://details?id=com.prinenix.ceylontvapp", store.getDataString());

            // with a browser but no store app, the store's web page, as the dashboard's store rows build it
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=org.example.app"));
            // The details link keeps its id query and becomes the store's http apps/details page;
            // the search link below keeps q=radio on the http search page.
            assertEquals("http://play.google.com/store/apps/details?id=org.example.app",
                    shadowOf(activity).getNextStartedActivity().getDataString());
            assertTrue(client.shouldOverrideUrlLoading(webView, "market://search?q=radio"));
            assertEquals("http://play.google.com/store/search?q=radio", shadowOf(activity).getNextStartedActivity().getDataString());
            // Switched off again, because the next screen's first market: check expects the intent
            // to be started unchecked.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void ordinaryLinksLoadInTheFacebookViewsAndGoToTheBrowserFromCustompage() {
        String link = "http://127.0.0.1:8090/other/page.html";
        for (Class<?> screen : new Class<?>[] {Facebook44331.class, Facebook53464.class}) {
            Activity activity = start(screen, null);
            WebView webView = webView(activity);
            // The Facebook screens keep ordinary links in their own view: the link is loaded there
            // and no activity is started.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
            assertEquals(link, shadowOf(webView).getLastLoadedUrl());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }

        Activity custompage = start(Custompage210067.class, null);
        WebView webView = webView(custompage);
        // Custompage210067 hands the same link to a VIEW intent instead, and keeps its start page
        // as the last URL loaded.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        Intent browser = shadowOf(custompage).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
        assertEquals(custompage.getString(R.string.Custompage210067_webview_content), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void navigationPageOpensTheAssetPageAndFacebook53464RefusesParentFolders() throws Exception {
        for (Class<?> screen : SCREENS) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(NAVIGATION_PAGE, "/schedule.html");
            Activity activity = start(screen, intent);
            // The leading slash of the extra is joined directly to the screen's asset folder,
            // named after its simple class name.
            assertEquals("file:///android_asset/" + screen.getSimpleName() + "/schedule.html", shadowOf(webView(activity)).getLastLoadedUrl());
            // Opening the asset shows the page really ships with the app; if it is missing, open
            // throws IOException.
            activity.getAssets().open(screen.getSimpleName() + "/schedule.html").close();
        }

        Intent outside = new Intent(RuntimeEnvironment.getApplication(), Facebook53464.class)
                .putExtra(NAVIGATION_PAGE, "/../Facebook44331/index.html");
        Activity activity = start(Facebook53464.class, outside);
        // A path that climbs out of the folder with .. is refused, and the screen loads its start
        // page instead.
        assertEquals(activity.getString(R.string.Facebook53464_webview_content), shadowOf(webView(activity)).getLastLoadedUrl());
    }
}
