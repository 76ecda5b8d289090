/*
 * Binds a Playlist to a list view as one row per item, asking the playlist afresh on every call,
 * so the rows follow whatever list setPlaylist last installed. getView reuses a recycled row or
 * inflates the screen's row layout, sets the title, hands the remaining views to bindDetails and
 * finally toggles the current marker. Subclasses can override bindDetails to fill more views,
 * using setText so that empty fields collapse.
 */
package com.prinenix.ceylontvapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a radio screen's station list: one per playlist item, in playlist order, with the
 * item's title and description. The current item's row shows its marker. The row layout is the
 * screen's (audio_list_row_radio&lt;id&gt;); each must hold the views row_current_marker,
 * row_title and row_description.
 */
public class PlaylistAdapter extends BaseAdapter {

    /**
     * Used here only for its layout inflater; subclasses can reach it too.
     */
    protected final Activity activity;

    private final int rowLayoutId;

    /**
     * Not final, because setPlaylist replaces it; a null value makes the list empty.
     */
    private Playlist playlist;

    /**
     * @param playlist the list to show; may be null (no rows)
     * @param rowLayoutId the row layout
     */
    public PlaylistAdapter(Activity activity, Playlist playlist, int rowLayoutId) {
        this.activity = activity;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Shows another list (or none) and redraws.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this call the list view would keep the old count and rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (playlist != null) ? playlist.getSize() : 0;
    }

    /**
     * @return the AudioItem at that playlist index
     */
    @Override
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when the playlist is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row still holds the texts and marker of the item it showed before, so every
        // view below is set on each call, not only after inflating.
        if (row == null) {
            row = activity.getLayoutInflater().inflate(rowLayoutId, parent, false);
        }

        final AudioItem item = (AudioItem) getItem(position);
        final TextView title = (TextView) row.findViewById(R.id.row_title);
        title.setText((item != null) ? item.getTitle() : null);
        bindDetails(row, item);

        // INVISIBLE rather than GONE keeps the marker's space, so rows with and without it lay out
        // alike.
        row.findViewById(R.id.row_current_marker).setVisibility(
                playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        return row;
    }

    /**
     * Fills the row's views below the title: here the description.
     */
    protected void bindDetails(View row, AudioItem item) {
        setText((TextView) row.findViewById(R.id.row_description), (item != null) ? item.getDescription() : null);
    }

    /**
     * Shows the text, or hides the view when there is none.
     */
    protected static void setText(TextView view, CharSequence text) {
        view.setText(text);
        // GONE frees the space, so a row without a description shrinks to its title; an empty
        // string is hidden just like null.
        view.setVisibility((text != null && text.length() > 0) ? View.VISIBLE : View.GONE);
    }
}
