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
import java.lang.reflect.Method;

/**
 * Activity showing a web page in a web view.
 */
public class Facebook53464 extends SherlockActivity
{
    
    /**
     * The web view
     */
    WebView webView;
    
    /**
     * The action bar config
     */
    private static ActionBarHelper.ActionBarConfig actionBarConfig = new ActionBarHelper.ActionBarConfig();

    /**
     * The theme ID
     */
    int themeId = -1;
   
    /**
     * Refresh button on the action bar
     */
    private MenuItem refreshItem;
    
    private int initialValue = -1;
    
    /**
     *Is external navigation allowed, e.g. clicking on a link to a different page and site?
     */
    private boolean externalLinksAllowed = false;
    
    /**
     * Loading web page?
     */
    private boolean loading = false;

    /**
     * Enable geolocation
     */
    private boolean geolocationEnabled = false;
    
    /**
     * Zoom control enabled
     */
    private boolean zoomEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Super
        super.onCreate(savedInstanceState);

        setContentView(R.layout.facebook53464);
        // -1 means not loaded yet; the same value is reused in onStart.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
       
        // Get a reference to the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            
            // Show the actionbar title and the up navigation;
            ActionBarHelper.configure(actionBar, false, actionBarConfig.resolve(this, "list"));
            
            // Theme it
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        // Enable features
        CookieSyncManager.createInstance(this);
        
        // Retrieve the web view
        webView = (WebView)findViewById(R.id.webView1);
        
        // Initialize web chrome client
        webView.setWebChromeClient(new FacebookChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Initialize web view client
        webView.setWebViewClient(new FacebookWebViewClient());
        
        // Enable JavaScript support
        webView.getSettings().setJavaScriptEnabled(true);
        
        // Enable JS to open new windows
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Use light touches
        webView.getSettings().setLightTouchEnabled(true);
        
        // Database and dom storage
        webView.getSettings().setDatabaseEnabled(true);
        // The database folder is built from the package name, so it stays within this app's data
        // directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Browser support
        if (Build.VERSION.SDK_INT > 7) {
            // Plugin state is set only above API level 7.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Should we allow zooming
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Zoom controls, zoom support, overview mode and wide viewport all follow the one
        // zoomEnabled flag.
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);          // Helps work with auto fit
        
        // Downloads are opened by a viewer app, or the browser if none is found
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype, long contentLength) {
            
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {

                    Facebook53464.this.startActivity(intent);

                } catch (ActivityNotFoundException ex) {

                    // Open web browser
                    LinkUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });
        
        // Determine page based on Intent extra
        String homePageAsset = "";
        
        // Examine the intent if it exists
        final Intent intent = getIntent();
        if (intent != null) {
            // The extra is appended to the folder path without a separator, so it has to start
            // with "/". "index.html" would become ".../Facebook53464index.html". When the extra is
            // missing this returns null.
            homePageAsset = intent.getStringExtra("com.prinenix.ceylontvapp.NAVIGATION_PAGE");
        }
        
        // Only pages inside the asset folder are loaded
        if (homePageAsset != null && !isInsideAssetFolder("file:///android_asset/Facebook53464" + homePageAsset)) {
            // Pages whose path climbs out of the folder, such as "/../x.html", are dropped here so
            // the default page or saved state loads instead.
            homePageAsset = null;
        }
        
        // Default?
        if (homePageAsset == null || homePageAsset.equals("")) {
            
            // Resume?
            if (savedInstanceState != null) {
                
                // Saved history is restored only when no asset page was requested. A valid asset
                // extra always wins over saved state.
                webView.restoreState(savedInstanceState);
                
            } else  {
                
                // Navigate to the Facebook53464 webpage
                webView.loadUrl(getString(R.string.Facebook53464_webview_content));
            }
            
        } else {
            // Load the specified asset
            final String fullPath = "file:///android_asset/Facebook53464" + homePageAsset;
            
            webView.loadUrl(fullPath);
        }
        
        // Apply the configuration;
        ActivityTracker.attach(this, ((LinearLayout)findViewById(R.id.contentLayout)));
        
        ThemeHelper.apply(this);
    }
    
    /**
     * Called to retrieve per-instance state from an activity before being killed so that state can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle) (the Bundle populated by this method will be passed to both).
     * @param outState
     */
    @Override
    protected void onSaveInstanceState (Bundle outState) {
        // Besides the activity's own state, the web view history goes into the bundle; onCreate
        // restores it when no asset page is requested.
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    // Convenience Methods
    protected final void showProgress() {
        // refreshItem stays null until the options menu exists, so page events before that change
        // nothing.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    protected final void hideProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
    }
    
    
    // Event Handlers for WebView Class
    private final class FacebookChromeClient extends WebChromeClient {
        @Override  
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota,  long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // The new quota is twice the estimate; an estimate of 5 MB grants 10 MB.
            quotaUpdater.updateQuota(2L * estimatedSize);
        }
        
        // Geolocation feature
        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            if (geolocationEnabled) {
                // The grant is for this origin only and is not remembered, so later requests
                // prompt again.
                callback.invoke(origin, true, false);
            }
        }
    };
    
    private final class FacebookWebViewClient extends WebViewClient {

        String lastUrl = ""; // Last loaded url
        

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
        

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            
            loading = true;
            showProgress();
            
        }
        

        @Override
        public final void onPageFinished(WebView view, String url) {

            loading = false;
            hideProgress();

            // Cookies are synced to storage each time a page finishes loading.
            CookieSyncManager.getInstance().sync();
        }
        

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String urlValue) {
            
            String newUrl = urlValue;
            
            if (newUrl != null && !newUrl.equals("")) {

                Uri uri = Uri.parse(newUrl);
                String scheme = null;
                if (uri != null) {
                    scheme = uri.getScheme();
                }
                
                // Is the url external?
                final boolean isExternal = LinkUtils.isSpecialLink(newUrl);
                // If the external handler reports failure, the URL falls through to the scheme
                // checks and the rules below.
                if (isExternal) {

                    boolean success = LinkUtils.openSpecialLink(Facebook53464.this, newUrl);
                    if (success) {
                        return true;
                    }
                }
                
                // Are we able to handle this scheme?
                if (scheme != null) {
                    
                    // Process the scheme
                    if (scheme.equals("tel")) {
                        
                        // A tel link is always consumed. Without a dialer the user gets a toast
                        // and the page stays put.
                        try {
                            
                            final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(newUrl));
                            Facebook53464.this.startActivity(intent);
                            
                            lastUrl = newUrl;
                            return true;
                            
                        } catch (Exception exception) {
                            
                            Toast.makeText(Facebook53464.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            
                            return true;
                        }
                        
                    } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        
                        // When no app opens the link, it is loaded in this web view instead.
                        try {
                            
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                            Facebook53464.this.startActivity(intent);
                            
                            lastUrl = newUrl;
                            return true;
                            
                        } catch (Exception exception) {

                            // Load the url without processing
                            view.loadUrl(newUrl);
                            lastUrl = newUrl;

                            return true;
                        }

                    } else if (scheme.equals("vnd.youtube")) {
                        
                        try {
                            
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                            Facebook53464.this.startActivity(intent);
                            
                            lastUrl = newUrl;
                            return true;
                            
                        } catch (Exception exception) {

                            // Load the url without processing
                            view.loadUrl(newUrl);
                            lastUrl = newUrl;

                            return true;
                        }
                    }
                }
            }
            
            // Returning true means the WebView does not load the URL itself. Every branch below
            // either hands the URL to another app or loads it explicitly, and records lastUrl.
            if (externalLinksAllowed) {

                try {

                    // If its not an asset, launch the web browser
                    final boolean isAsset = URLUtil.isAssetUrl(newUrl);
                    // Non-asset URLs go to the browser; asset pages stay in this view.
                    if (!isAsset) {
                        try {

                            // Launch the web browser
                            LinkUtils.openInBrowser(view.getContext(), newUrl);

                            lastUrl = newUrl;
                            return true;

                        } catch (ActivityNotFoundException e) {

                            // Load failed, retry
                            view.loadUrl(newUrl);
                            lastUrl = newUrl;

                            return true;
                        }

                    } else {

                        // Load the url within this web view
                        view.loadUrl(newUrl);
                        lastUrl = newUrl;
                        
                        return true;
                    }
                } catch (Exception e) {
                    // Load failed, retry
                    view.loadUrl(newUrl);
                    lastUrl = newUrl;
                    
                    return true;
                }

            } else {
                
                boolean accepted = false;
                
                //Load the url without processing
                if (!newUrl.equals("file:///android_asset/webkit/")) {
                    // A request for about:blank reloads the last URL instead of blanking the page.
                    if (newUrl.equals("about:blank")) {
                        view.loadUrl(lastUrl);
                        newUrl = lastUrl;
                    } else {
                        view.loadUrl(newUrl);
                        lastUrl = newUrl;
                    }
                    
                    accepted = true;
                }
                
                // false only for the webkit asset folder URL, which the WebView then loads itself.
                return accepted;
            }
        }

    };

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history  
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {  
	        // Back steps through the page history first and only leaves the activity once there is
	        // nothing to go back to.
	        webView.goBack();  
	        return true;  
	    }  
	    // If it wasn't the Back key or there's no web page history, bubble up to the default  
	    // system behavior (probably exit the activity)  
	    return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Called when the Activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        
        super.onStart();
        
        ActivityTracker.onStart(this);

        // Theme it
        ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
    }
    
    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
    	
        super.onStop();

        ActivityTracker.onStop(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        
        switch (id) {
        case 0:
            return DialogFactory.create(this);
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        ActionBarHelper.inflateMenu(inflater, menu);
        
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be created after a page has started loading, so the spinner is shown here
        // if a load is already in progress.
        if (loading) {
            showProgress();
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean handled = true;
        
        final int id = item.getItemId();
        switch (id) {

        case R.id.refresh:
            
            // Refresh
            if (webView != null) {
                webView.reload();
            }
            break;
            
        default:
            // handled starts true, so this reduces to the ActionBarHelper result or the default handling.
            // Refresh is always reported as handled.
            handled = handled && (ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item));
        }

        return handled;
    }
    
    @Override
    protected void onPause() {
    
        ActivityTracker.onPause(this);

        super.onPause();

        // These WebView methods are looked up by name at run time. On platform levels that lack
        // them the lookup fails and the call is skipped silently.
        invokeWebViewMethod("onPause");
        // Cookie syncing pauses with the activity and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        
        ActivityTracker.onDestroy(this);
        webView.destroy();

        super.onDestroy();

    }

    @Override
    protected void onResume() {
    	
        super.onResume();
        
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        ActivityTracker.onResume(this);
    }

    @Override
    public void onBackPressed() 
    {
        ActivityTracker.onBackPressed(this);
        
        super.onBackPressed();
    }
    
    // Checks that the path of an asset url has no parent folder segments
    private static boolean isInsideAssetFolder(String url) {
        // Uri.getPath decodes percent escapes, so "%2E%2E" is caught as "..". Both slash kinds
        // split segments: "/a/../b" and "a\..\b" fail, while "/a/..b" passes because its segment
        // is "..b". A URL without a path is rejected.
        final String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }
    
    // Calls a no-argument WebView method by reflection, ignoring failures
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
