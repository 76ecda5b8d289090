package com.prinenix.ceylontvapp;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of the podcast screen's episode list (layout episode_list_row): one per playlist
 * item, with the episode's title, its date and its cache or play state (downloading, downloaded,
 * playing, paused…) from the cache store. The current episode's row shows its marker.
 */
public class EpisodeListAdapter extends BaseAdapter {

    private final Activity activity;

    private Playlist playlist;

    private CacheStore cacheStore;

    /**
     * @param playlist the list to show; may be null (no rows)
     * @param cacheStore where the episodes' states are kept; null shows none
     */
    public EpisodeListAdapter(Activity activity, Playlist playlist, CacheStore cacheStore) {
        this.activity = activity;
        this.playlist = playlist;
        this.cacheStore = cacheStore;
    }

    /**
     * Shows another list (or none) and redraws.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Takes the states from another store, or from none (null), and redraws.
     */
    public void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.episode_list_row, parent, false);
        }

        final AudioItem item = (AudioItem) getItem(position);
        final TextView title = (TextView) row.findViewById(R.id.row_title);
        title.setText((item != null) ? item.getTitle() : null);

        // The date as "Jun 3, 2008"; the feed's own text if it can't be read.
        String dateText = (item != null) ? item.getDate() : null;
        final Date date = DateParser.parseDate(dateText);
        if (date != null) {
            dateText = DateUtils.formatDateTime(activity, date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        }
        setText((TextView) row.findViewById(R.id.row_date), dateText);

        CharSequence stateText = null;
        if (cacheStore != null && item != null) {
            final CacheItem.CacheState state = cacheStore.getStatus(item.getUri());
            if (state != null && state != CacheItem.CacheState.NONE) {
                stateText = state.getDisplayText(activity);
            }
        }
        setText((TextView) row.findViewById(R.id.row_status), stateText);

        row.findViewById(R.id.row_current_marker).setVisibility(
                playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        return row;
    }

    /**
     * Shows the text, or hides the view when there is none.
     */
    private static void setText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility((text != null && text.length() > 0) ? View.VISIBLE : View.GONE);
    }
}
