/*
 * Backs the dashboard's list with one title row per section. register reads the
 * activity_000_titles array and trims it to the number of class names the activity reports, so the
 * activity must be a ClassNameProvider. getView inflates dashboard_000_row, or reuses a recycled
 * row, fills in its title and picks its background from the panelStyle flag.
 */
package com.prinenix.ceylontvapp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of the dashboard: one per section, titled from activity_000_titles.
 */
public class DashboardListAdapter extends BaseAdapter {

    private Activity activity;

    private String[] titles;

    private boolean panelStyle = false;

    /**
     * @param activity The dashboard, a ClassNameProvider
     */
    public DashboardListAdapter(Activity activity) {
        register(activity);
    }

    /**
     * Attach the adapter to its activity and read the rows; calling it again is harmless
     */
    public void register(Activity activity) {
        // Registering the same activity again keeps the rows. Only a new activity, or the first
        // call, rereads the arrays.
        if (this.activity == activity && titles != null) {
            return;
        }
        this.activity = activity;
        String[] allTitles = activity.getResources().getStringArray(R.array.activity_000_titles);
        // The cast throws ClassCastException if the activity is no ClassNameProvider. The row
        // count is the shorter of the two lengths: 5 class names and 7 titles give 5 rows.
        int rows = ((ClassNameProvider) activity).getClassNamesArray(activity).length;
        titles = new String[Math.min(rows, allTitles.length)];
        System.arraycopy(allTitles, 0, titles, 0, titles.length);
        notifyDataSetChanged();
    }

    /**
     * Drop the activity
     */
    public void release() {
        activity = null;
    }

    /**
     * Show the rows on a padded panel
     */
    public void setPanelStyle(boolean panelStyle) {
        this.panelStyle = panelStyle;
    }

    @Override
    public int getCount() {
        return titles == null ? 0 : titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_000_row, parent, false);
        }
        TextView title = (TextView) row.findViewById(R.id.title);
        title.setText(titles[position]);
        // On a panel the row stays transparent so that the panel shows through. The background is
        // set on every bind because convertView may have been drawn in either style.
        row.setBackgroundResource(panelStyle ? android.R.color.transparent : R.drawable.dashboard_000_row_background);
        return row;
    }
}
