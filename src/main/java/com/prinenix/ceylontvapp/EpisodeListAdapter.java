/*
 * Fills the date and state fields of each episode row in the podcast screen's list. The date text
 * is parsed with DateParser and shown in the device's date style when it can be read. The state is
 * looked up in the cache store by the item's URI, and the empty states are hidden.
 */
package com.prinenix.ceylontvapp;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of the podcast screen's episode list (layout episode_list_row): one per playlist
 * item, with the episode's title, its date and its cache or play state (downloading, downloaded,
 * playing, paused…) from the cache store. The current episode's row shows its marker.
 */
public class EpisodeListAdapter extends PlaylistAdapter {

    private CacheStore cacheStore;

    /**
     * @param playlist the list to show; may be null (no rows)
     * @param cacheStore where the episodes' states are kept; null shows none
     */
    public EpisodeListAdapter(Activity activity, Playlist playlist, CacheStore cacheStore) {
        super(activity, playlist, R.layout.episode_list_row);
        this.cacheStore = cacheStore;
    }

    /**
     * Takes the states from another store, or from none (null), and redraws.
     */
    public void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        // Redraws at once, because every visible row's state text comes from the store.
        notifyDataSetChanged();
    }

    @Override
    protected void bindDetails(View row, AudioItem item) {
        // The date as "Jun 3, 2008"; the feed's own text if it can't be read.
        String dateText = (item != null) ? item.getDate() : null;
        final Date date = DateParser.parseDate(dateText);
        if (date != null) {
            // Abbreviated month with year, in the device locale's order. In US English a pubDate
            // of "Tue, 03 Jun 2008 11:05:30 GMT" shows as "Jun 3, 2008".
            dateText = DateUtils.formatDateTime(activity, date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        }
        setText((TextView) row.findViewById(R.id.row_date), dateText);

        CharSequence stateText = null;
        if (cacheStore != null && item != null) {
            // Looked up by URI, so the state follows the episode whatever position it has in the
            // list.
            final CacheItem.CacheState state = cacheStore.getStatus(item.getUri());
            // as on the player's status line, a stopped episode shows no state
            if (state != null && state != CacheItem.CacheState.NONE && state != CacheItem.CacheState.STOPPED) {
                stateText = state.getDisplayText(activity);
            }
        }
        setText((TextView) row.findViewById(R.id.row_status), stateText);
    }
}
