package com.prinenix.ceylontvapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

/**
 * Dashboard activity listing the app's sections.
 */
public class Dashboard_000 extends SherlockListActivity 
    implements ClassNameProvider
{
    
    /**
     * The action bar config used to track the action bar configuration
     */
    private static ActionBarHelper.ActionBarConfig actionBarConfig = new ActionBarHelper.ActionBarConfig();
    
    /**
     * The background image view
     */
    private ImageView backgroundImage;
    
    /**
     * Is this the root activity?
     */
    private boolean isRoot = true;
    
    /**
     * Root layout setting
     */
    private boolean useRootLayout = false;
    
    /**
     * The theme ID
     */
    int themeId = -1;
    
    /**
     * The options menu setting
     */
    private boolean showOptionsMenu = true;
    
    /**
     * Get the default class names
     */
    @Override
    public String[] getClassNamesArray(Context context) {
        // The same array resource is returned by getClassNamesArrayResId and read in
        // onListItemClick; all three must stay on one resource.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Get the resource ID
     */
    public int getClassNamesArrayResId() {
        return R.array.activity_000_classes;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // The main layout
        setContentView(R.layout.dashboard_000_layout);
        
        // The slide transition is applied only on API level 10 and below.
        if (Build.VERSION.SDK_INT <= 10) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
        
            // Root node?
            if (isRoot) {
                
                ActionBarHelper.configure(actionBar, true, false);
                
                // Title
                ActionBarHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
                
                // This makes the icon non clickable
                actionBar.setHomeButtonEnabled(false);
                
            } else {

                // -1 means not loaded yet, so the theme is read at most once per instance.
                if (themeId == -1) {
                    themeId = ActionBarHelper.getThemeId(this);
                }

                // actionBarConfig is static and shared by every Dashboard_000 instance.
                ActionBarHelper.configure(actionBar, false, actionBarConfig.resolve(this, "list"));
                
                // Theme
                ActionBarHelper.applyTheme(this, actionBar, themeId);
            }
        }
            
        backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if (backgroundImage != null) {
            
            // Activity has a view with background image
            if (android.os.Build.VERSION.SDK_INT >= 14) {
                
                // The limits are static on ImageLoader and both must be positive to count as
                // known, so the texture size is measured at most once per process rather than once
                // per dashboard.
                boolean previouslyDetermined = ((ImageLoader.MAX_TEXTURE_WIDTH > 0) && (ImageLoader.MAX_TEXTURE_HEIGHT > 0));
                if (!previouslyDetermined) {
                    
                    // Measures the maximum texture size once attached
                    ViewGroup rootView = (ViewGroup)findViewById(android.R.id.content);
                    if (rootView != null) {
                        // The measuring view goes into the content root so that it gets attached
                        // to a window. Nothing is added when the root is missing.
                        rootView.addView(new MaxTextureSizeView(this));
                    }
                }
            } else {
                // No access to canvas.getMaximumBitmapWidth: use 1024 x 1024
                ImageLoader.MAX_TEXTURE_WIDTH = 1024;
                ImageLoader.MAX_TEXTURE_HEIGHT = 1024;
            }
            //load it immediately
            ImageLoader.load(backgroundImage, getResources(), R.drawable.dashboard_000_background_image);
        }
        
        // Adapter for the dashboard list
        adapter = new DashboardListAdapter(this);
        
        // The adapter field is assigned here and nowhere else; onResume and onDestroy dereference
        // it without a null check.
        setListAdapter(adapter);
        
        if ("fill_parent".equals("wrap_content")) {
            
            final ListView listView = this.getListView();
            if (listView != null) {

                ViewTreeObserver observer = listView.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public final void onGlobalLayout () {

                            // Retrieve the list
                            ListView listView = getListView();
                            if ( listView != null ) {
                                
                                // Retrieve the adapter
                                ListAdapter listAdapter = listView.getAdapter();
                                // The listener is removed only inside this branch, so while no
                                // adapter is set it stays registered and runs again on the next
                                // layout pass.
                                if (listAdapter != null) {
                                    
                                    // Start with the height at zero
                                    int totalHeight = 0;
                                    
                                    // Each row is inflated fresh with no convert view and measured
                                    // unconstrained to get its natural height. For example, five
                                    // rows of 120 px give 600 px, and an 800 px list then counts
                                    // as having enough space.
                                    for ( int i = 0, len = listAdapter.getCount(); i < len; i++ ) {
                                        
                                        // Dump each view to determine the size
                                        View listItem = listAdapter.getView(i, null, listView);
                                        listItem.measure( View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ),
                                                          View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ) );
                                        
                                        // Cumulative height of list items in the list
                                        totalHeight += listItem.getMeasuredHeight();
                                    }

                                    // Do we have enough room to fill the screen with links?
                                    final boolean enoughSpace = (listView.getMeasuredHeight() > totalHeight);
                                    if (enoughSpace) {
                                        // Yes: Use padded panel
                                        listView.setBackgroundResource(R.drawable.panel_list_single_000);
                                        
                                        // Top and bottom margin
                                        int padding = getResources().getDimensionPixelOffset(R.dimen.dashboard_list_panel_padding_top_bottom);
                                        
                                        // Apply the margins
                                        ViewGroup.MarginLayoutParams marginLayout = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
                                        // Only the top and bottom margins are replaced; the left
                                        // and right margins are kept.
                                        marginLayout.setMargins(marginLayout.leftMargin, padding, marginLayout.rightMargin, padding);
                                        
                                        ((DashboardListAdapter)listAdapter).setPanelStyle(true);
                                        ((DashboardListAdapter)listAdapter).notifyDataSetChanged();
                                        
                                    } else {
                                        // No: Do not use padded panel
                                        ((DashboardListAdapter)listAdapter).setPanelStyle(false);
                                        ((DashboardListAdapter)listAdapter).notifyDataSetChanged();
                                    }
                                    
                                    // Only one-time operation
                                    listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                            }
                        }
                        
                    });
                    
                }
            }
        }

        // Do we want to use the root layout?
        if (useRootLayout) {
            
            final LinearLayout rootView = (LinearLayout)this.findViewById(R.id.RootView);
            ActivityTracker.attach(this, rootView);
        }
        // Theming runs last, after the layout, action bar and list are set up.
        ThemeHelper.apply(this);
    }
    
    /**
     * Called when the Activity is being destroyed and must be used to release resources.
     */
    @Override
    protected void onDestroy() {
        
        // The tracker is told before super runs. The adapter and image are released after super.
        ActivityTracker.onDestroy(this);
        
        super.onDestroy();
        
        // Release resources
        adapter.release();
        
        // Release the background image
        if (backgroundImage != null) {
            // Both the image and the background are cleared, and the field is dropped so the
            // activity no longer holds the drawables.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onStart() {
        
        super.onStart();
        
        // themeId is only loaded on the non-root path of onCreate; a root dashboard keeps -1 and
        // skips the refresh.
        if (!isRoot) {
            ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
        }
        
        ActivityTracker.onStart(this);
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
    protected void onPause() {
        
        ActivityTracker.onPause(this);
        
        super.onPause();
    }

    @Override
    public void onBackPressed() 
    {
        ActivityTracker.onBackPressed(this);
        
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        
        super.onResume();
        
        // Registration repeats on every resume, not only once in onCreate.
        adapter.register(this);
        ActivityTracker.onResume(this);
    }
    
    /**
     * The adapter used to display the list
     */
    private DashboardListAdapter adapter = null;
    
    /**
     * Called when a list item is clicked: launches the matching activity
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        
        // Both arrays are indexed by the clicked row and must stay in the same order as the rows
        // the adapter shows. A row past the end of the classes array launches nothing.
        final String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        final String title = titles[position];
         if (position < classes.length) {
            ActivityLauncher.launch(this, classes[position], title);
         }
       
        super.onListItemClick(l, v, position, id);
    }
    
    /**
     * Create an intent for this activity
     * @param context The context to use
     * @return The intent
     */
    public static Intent createIntent(Context context) {
        
        Intent intent = new Intent(context, Dashboard_000.class);
        // If a dashboard is already in the task, the activities above it are finished and it is
        // brought forward instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    
    @Override  
    protected Dialog onCreateDialog(int id) {
        
        switch (id) {
        case 0:
            // Only dialog id 0 is built here; every other id goes to the default handling.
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
        // Even when the dashboard menu is skipped, ActionBarHelper still inflates its items below.
        if (showOptionsMenu) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
            
            // Set file with share history to the provider and set the share intent.
            final MenuItem actionItem = menu.findItem(R.id.share);
            // The share item or its provider may be absent. The history file and intent are set
            // only when both exist.
            if (actionItem != null) {
            
                ShareActionProvider actionProvider = (ShareActionProvider) actionItem.getActionProvider();
                if (actionProvider != null) {
                    
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = LinkUtils.createShareIntent(this);
                    actionProvider.setShareIntent(shareIntent);
                }
            }
        }
        ActionBarHelper.inflateMenu(inflater, menu);

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean handled = false;
        
        switch (item.getItemId()) {
        
        default:
            handled = ActionBarHelper.handleOptionsItem(this, item);
            break;
        }
        
        // Falls back to the default handling when the helper does not consume the item.
        return handled || super.onOptionsItemSelected(item);
    }
}
