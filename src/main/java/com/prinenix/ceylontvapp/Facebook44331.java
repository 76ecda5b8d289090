/*
 * Shows this app's Facebook44331 page in a WebView hosted by an ActionBarSherlock activity,
 * starting from an intent extra, saved state or a string resource. PageClient decides where each
 * clicked link goes and keeps the loading flag that the refresh menu item's spinner follows. With
 * useInternalLinks false, ordinary links stay inside the WebView rather than opening the browser.
 * ChromeClient grows storage quotas and answers geolocation prompts. The lifecycle callbacks
 * report to ActivityTracker, pause and resume the WebView, and sync cookies only while the
 * activity is in the foreground.
 */
package com.prinenix.ceylontvapp;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;

public class Facebook44331 extends SherlockActivity {
    private int pendingId = -1;
    /**
     * Static, so every instance shares one config; onCreate resolves it with the "list" key for
     * the action bar.
     */
    private static ActionBarHelper.ActionBarConfig actionBarConfig = new ActionBarHelper.ActionBarConfig();
    /**
     * -1 means no theme chosen yet; onCreate fills it from ActionBarHelper once, and onStart
     * reapplies it.
     */
    int themeId = -1;
    WebView webView;
    private MenuItem refreshItem;
    /**
     * False here, so links that no app claims load in this WebView; true would send non-asset
     * links to LinkUtils.openInBrowser.
     */
    private boolean useInternalLinks = false;
    /**
     * Set during a page load so a menu created later can still show the spinner.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting and whether ChromeClient grants prompts; while
     * false, prompts get no answer.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom and viewport settings below together.
     */
    private boolean zoomEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.facebook44331);

        if (this.themeId == -1) {
            this.themeId = ActionBarHelper.getThemeId(this);
        }

        ActionBar bar = this.getSupportActionBar();
        if (bar != null) {
            ActionBarHelper.configure(bar, false, Facebook44331.actionBarConfig.resolve(this, "list"));
            ActionBarHelper.applyTheme(this, bar, this.themeId);
        }

        // Must run before the CookieSyncManager.getInstance() calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new Facebook44331.ChromeClient());

        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new Facebook44331.PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // HTML5 databases are stored in the app's own databases directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // setPluginState exists only from API level 8.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download becomes a VIEW intent with the server's MIME type; with no app to take it,
        // the URL goes to the browser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent myIntent = new Intent("android.intent.action.VIEW");
                myIntent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    LinkUtils.openInBrowser(webView.getContext(), url);
                }

            }
        });

        String navigatePage = "";
        Intent intent = this.getIntent();

        if (intent != null) {
            navigatePage = intent.getStringExtra("com.prinenix.ceylontvapp.NAVIGATION_PAGE");
        }

        if (navigatePage != null && !navigatePage.equals("")) {
            String webUrl = "file:///android_asset/Facebook44331" + navigatePage;
            webView.loadUrl(webUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(this.getString(R.string.Facebook44331_webview_content));
        }

        ActivityTracker.attach(this, (LinearLayout) findViewById(R.id.contentLayout));

        Ads.load(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the bundle that onCreate later restores from.
        webView.saveState(outState);
    }

    /**
     * refreshItem is null until the menu is built, and load callbacks may come earlier.
     */
    protected final void showProgress() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    protected final void hideProgress() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKeyHandled = false;
        // The back key walks the WebView history first, and the activity handles
        // it only when there is no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            isKeyHandled = true;
        } else {
            isKeyHandled = super.onKeyDown(keyCode, event);
        }

        return isKeyHandled;
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart(this);
        ActionBar bar = this.getSupportActionBar();
        ActionBarHelper.refreshTheme(bar, this.themeId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.onStop(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog id 0 comes from DialogFactory; other ids use the default handling.
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        inflater.inflate(R.menu.default_options_menu, menu);
        // Kept so that page-load callbacks can show or clear the spinner.
        this.refreshItem = menu.findItem(R.id.refresh);

        // Covers a load that began before the menu was created.
        if (loading) {
            this.showProgress();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }

                isHandled = true;
                break;
            default:
                // Handled if either ActionBarHelper or the superclass consumes the item.
                if (!ActionBarHelper.handleOptionsItem(this, item) && !super.onOptionsItemSelected(item)) {
                    isHandled = false;
                } else {
                    isHandled = true;
                }
        }

        return isHandled;
    }

    @Override
    protected void onPause() {
        // The tracker is told first, then the framework pause, then the WebView pause.
        ActivityTracker.onPause(this);
        super.onPause();
        this.invokeWebViewMethod("onPause");
        // Cookie syncing stops in the background and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        // The WebView is destroyed before the activity's own destroy step.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        ActivityTracker.onResume(this);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    // Calls a no-argument WebView method by reflection, ignoring it where the platform lacks it.
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException e) {
                ;
            } catch (IllegalAccessException e) {
                ;
            } catch (InvocationTargetException e) {
                ;
            }

        }
    }

    /**
     * Routes page events and navigations; its boolean answer tells the WebView whether to load the
     * URL itself.
     */
    private final class PageClient extends WebViewClient {
        /**
         * Last URL this client sent anywhere, starting empty; an about:blank navigation reloads
         * it.
         */
        String lastUrl;

        private PageClient() {
            this.lastUrl = "";
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Facebook44331.this.loading = true;
            Facebook44331.this.showProgress();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Facebook44331.this.loading = false;
            Facebook44331.this.hideProgress();
            // Persists the page's cookies after each completed load.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * True means the URL was already dealt with here; false lets the WebView load it normally.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = null;
            String scheme = null;
            boolean isHandled = false;
            boolean specialPreferredAppFound = false;
            if (url == null || url.equals("")) {
                isHandled = false;
            } else {
                uri = Uri.parse(url);
            }

            if (uri != null) {
                scheme = uri.getScheme();
            }

            // A link counts as handled only when LinkUtils both recognises it as special and
            // manages to open it.
            if (url != null && !url.equals("") && LinkUtils.isSpecialLink(url)
                    && LinkUtils.openSpecialLink(Facebook44331.this, url)) {
                specialPreferredAppFound = true;
                isHandled = true;
            } else if (scheme != null) {
                // tel: links open the dialer; on failure a toast is shown, and the URL is still
                // treated as handled.
                if (scheme.equals("tel")) {
                    specialPreferredAppFound = true;

                    try {
                        Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(url));
                        Facebook44331.this.startActivity(intent);
                        this.lastUrl = url;
                        isHandled = true;
                    } catch (Exception e) {
                        Toast.makeText(Facebook44331.this.getApplicationContext(),
                                R.string.dialer_not_available,
                                Toast.LENGTH_SHORT).show();
                        isHandled = true;
                    }
                } else if (!scheme.equals("mailto") && !scheme.equals("geo") && !scheme.equals("market")) {
                    if (scheme.equals("vnd.youtube")) {
                        specialPreferredAppFound = true;

                        try {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            Facebook44331.this.startActivity(intent);
                            this.lastUrl = url;
                            isHandled = true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            this.lastUrl = url;
                            isHandled = true;
                        }
                    }
                } else {
                    specialPreferredAppFound = true;

                    try {
                        // Tries a matching app first and loads the link in the WebView if that
                        // throws.
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        Facebook44331.this.startActivity(intent);
                        this.lastUrl = url;
                        isHandled = true;
                    } catch (Exception e) {
                        view.loadUrl(url);
                        this.lastUrl = url;
                        isHandled = true;
                    }
                }
            }

            if (!specialPreferredAppFound) {
                if (Facebook44331.this.useInternalLinks) {
                    try {
                        // Only runs when useInternalLinks is true; asset pages load here and other
                        // URLs go to the browser.
                        if (!URLUtil.isAssetUrl(url)) {
                            try {
                                LinkUtils.openInBrowser(view.getContext(), url);
                                this.lastUrl = url;
                                isHandled = true;
                            } catch (ActivityNotFoundException e) {
                                view.loadUrl(url);
                                this.lastUrl = url;
                                isHandled = true;
                            }
                        } else {
                            view.loadUrl(url);
                            this.lastUrl = url;
                            isHandled = true;
                        }
                    } catch (Exception e) {
                        view.loadUrl(url);
                        this.lastUrl = url;
                        isHandled = true;
                    }
                } else if (!url.equals("file:///android_asset/webkit/")) {
                    if (!url.equals("about:blank")) {
                        view.loadUrl(url);
                        this.lastUrl = url;
                    } else {
                        view.loadUrl(this.lastUrl);
                    }

                    isHandled = true;
                }
            }

            return isHandled;
        }
    }

    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater updater) {
            // Grants double the estimate, e.g. 3 MB asked gives 6 MB, so growth is allowed before
            // the next prompt.
            updater.updateQuota(2L * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Facebook44331.this.geolocationEnabled) {
                // Grants location for this request only and does not remember the choice.
                callback.invoke(origin, true, false);
            }

        }
    }
}
