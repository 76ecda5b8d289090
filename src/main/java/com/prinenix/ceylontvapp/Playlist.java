/*
 * Holds one playlist in memory and moves through it. The items keep list order, and currentIndex
 * together with the repeat and shuffle modes decides what moveToNext and moveToPrevious pick.
 * shuffleOrder caches a permutation, redrawn when the list size changes. PlaylistBuilder turns
 * resource arrays into items, fetching remote playlists and RSS feeds over HTTP and merging in
 * their metadata. PlaylistFile writes the same fields as JSON and reads them back. Another thread
 * may set the builder's or the file's volatile state to CANCELLED, and both check it between
 * steps.
 */
package com.prinenix.ceylontvapp;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of AudioItems with a current index, the repeat and shuffle modes that decide
 * where playback goes next, and the metadata of its source (a podcast's title, image and so on).
 * <p/>
 * A screen builds its list from four parallel string arrays with {@link PlaylistBuilder}; entries
 * whose type is REMOTE_PLAYLIST or PODCAST_FEED are fetched and expanded into their stations or
 * episodes by a playlist manager, which keeps the result as JSON with {@link PlaylistFile}.
 * <p/>
 * The id is the storage slug given to setFilename ("&lt;Class&gt;/…_playlist_…"); two lists with the
 * same id are the same playlist, perhaps in different versions. The slug's first part is the
 * folder of the list's bundled assets.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RefreshMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Who moves to the next track: the user (MANUAL) or the service at the end of a track
     * (AUTOMATIC). Only AUTOMATIC stays on the track under RepeatMode.ONE_TRACK.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * One Random shared by all lists and used only by newShuffleOrder.
     */
    private static final Random random = new Random();

    /**
     * Set only at construction; isSamePlaylist compares lists by it.
     */
    private final String id;
    private final String name;
    private String title;
    private String imageUrl;
    private String subtitle;
    private String author;
    private String directory;
    private String summary;
    private String category;
    private String format;
    private String owner;
    private int version;
    private long timestamp;
    private RefreshMode refreshMode = RefreshMode.MANUAL;
    private final List<AudioItem> items = new ArrayList<AudioItem>();

    /**
     * -1 means none; setCurrentIndex never stores any other invalid index.
     */
    private int currentIndex = -1;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The play order while shuffling: a permutation of the indices. */
    private int[] shuffleOrder;
    /**
     * Changed only through setPlaybackState, and not written to JSON by PlaylistFile.
     */
    private AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Tells whether the arrays name an entry that must be fetched and expanded (a remote playlist
     * or a podcast feed) before the list can be shown.
     * 
     * @param typesArrId the &lt;Id&gt;_track_types array: one AudioItem.TrackType name per entry
     * @param filesArrId the parallel &lt;Id&gt;_track_files array
     * @throws IllegalArgumentException for a token that names no AudioItem.TrackType
     */
    public static boolean isExpandable(Context context, int typesArrId, int filesArrId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesArrId);
        final String[] files = resources.getStringArray(filesArrId);
        // Stops at the shorter array, so a type with no file beside it is never looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An unknown or null token throws here.
            final AudioItem.TrackType type = trackType(types[i]);
            if (type == AudioItem.TrackType.REMOTE_PLAYLIST || type == AudioItem.TrackType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen compares its list with the service's. Lists need no preparation for
     * that, so this does nothing.
     */
    public static void checkState() {
    }

    /**
     * valueOf is exact and case-sensitive after trimming: " PODCAST_FEED " works, but
     * "podcast_feed" throws IllegalArgumentException.
     */
    private static AudioItem.TrackType trackType(String token) {
        if (token == null) {
            throw new IllegalArgumentException("No track type");
        }
        return AudioItem.TrackType.valueOf(token.trim());
    }

    public int getSize() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the item at that index, or null for an invalid index
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return the URI of the item at that index, or null for an invalid index
     */
    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.getUri() : null;
    }

    /**
     * @return the current index, -1 for none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes that index current; an invalid index leaves none current (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // isCurrentIndex(-1) is false even when no track is current.
        return index != -1 && index == currentIndex;
    }

    /**
     * @return the current item, or null if none is current
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return the index of that very item, -1 if it is not in this list
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, not URIs; indexOfUri finds an equal item instead.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of the first item with that URI, -1 if there is none
     */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                // Items with a null URI never match.
                if (uri.equals(items.get(i).getUri())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track in play order (the shuffle order while shuffling). From the
     * first track it wraps to the last under ALL_TRACKS and otherwise stays; with no current track
     * it goes to the last.
     */
    public void moveToPrevious() {
        final int size = items.size();
        if (size == 0) {
            currentIndex = -1;
            return;
        }
        final int[] order = playOrder();
        // Example with order [2,0,1]. If 0 is current, it sits at position 1, so the previous
        // track is 2. If 2 is current, it sits at position 0 and stays, unless the mode is
        // ALL_TRACKS, which picks 1.
        final int position = positionOf(currentIndex, order);
        if (position == -1) {
            // With no track current, play starts from the end of the play order.
            currentIndex = order[size - 1];
        } else if (position > 0) {
            currentIndex = order[position - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[size - 1];
        }
    }

    /**
     * Moves to the next track in play order (the shuffle order while shuffling). Under ONE_TRACK
     * an AUTOMATIC move stays on the current track; a MANUAL one moves on. After the last track
     * the list wraps to the first under ALL_TRACKS and otherwise ends: no track is current (-1).
     * With no current track it goes to the first.
     */
    public void moveToNext(AdvanceMode mode) {
        final int size = items.size();
        if (size == 0) {
            currentIndex = -1;
            return;
        }
        // The isValidIndex check lets a list with no current track start at its first track even
        // under ONE_TRACK.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return;
        }
        final int[] order = playOrder();
        final int position = positionOf(currentIndex, order);
        // position is -1 when no track is current, so position + 1 is 0 and the first track in
        // play order is chosen. Example with order [2,0,1] and current track 1 at position 2: the
        // end is reached, giving 2 under ALL_TRACKS and -1 otherwise.
        if (position + 1 < size) {
            currentIndex = order[position + 1];
        } else {
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? order[0] : -1;
        }
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The cached order is kept while the size matches, so repeated moves walk the same
            // permutation. Adding or removing items draws a new one.
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffleOrder = newShuffleOrder();
            }
            return shuffleOrder;
        }
        // The sequential order is built fresh on each call: 0, 1, …, size-1.
        final int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * A random order that starts with the current track, so that shuffling plays every other
     * track once before the current one comes round again.
     */
    private int[] newShuffleOrder() {
        final List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        Collections.shuffle(indices, random);
        // With no current track, every position stays random.
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove take the value, not a position; remove(int) would
            // instead drop the element at position currentIndex.
            indices.remove(Integer.valueOf(currentIndex));
            indices.add(0, currentIndex);
        }
        final int[] order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
        return order;
    }

    private static int positionOf(int index, int[] order) {
        // Linear search. It returns -1 when the index is not in the order, and callers treat that
        // as no current track.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return true if the other list has this one's id, or is this one
     */
    public boolean isSamePlaylist(Playlist other) {
        // A list with a null id matches only itself.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * @return true only for this very object
     */
    public boolean isIdentical(Object other) {
        return other == this;
    }

    /**
     * @return true if the other list is the same playlist with the same track URIs in the same
     *         order
     */
    public boolean hasSameTracks(Playlist other) {
        // Different ids or sizes end the check before any URI is compared.
        if (!isSamePlaylist(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            final String uri = items.get(i).getUri();
            final String otherUri = other.items.get(i).getUri();
            // Handles null: two null URIs count as equal.
            if (uri == null ? otherUri != null : !uri.equals(otherUri)) {
                return false;
            }
        }
        return true;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /**
     * Switching to SHUFFLE draws a new play order that starts with the current track.
     */
    public void setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
        // Switching to SEQUENTIAL drops the cached order. Setting SHUFFLE again, even while
        // already shuffling, draws a fresh order around the track current at that moment.
        shuffleOrder = (shuffleMode == ShuffleMode.SHUFFLE) ? newShuffleOrder() : null;
    }

    public ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    /**
     * @return the state the service last reported for this list; Stopped at first
     */
    public AudioService.PlaybackState getPlaybackState() {
        return playbackState;
    }

    public void setPlaybackState(AudioService.PlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    /**
     * @return the asset folder of the list's local items: the first part of the storage slug, or
     *         the directory the builder was given; null if there is none
     */
    public String getFolder() {
        return directory;
    }

    /**
     * @return the class name of the activity the list belongs to (PlaylistBuilder.setOwner), or
     *         null
     */
    public String getActivityName() {
        return owner;
    }

    /**
     * @return the simple class name of the owning activity; without an owner, the class named by
     *         the storage slug ("&lt;Class&gt;/…"). Never null: without either it is "/", which no
     *         class name contains.
     */
    public String getActivityKey() {
        // The owner comes before the folder. "com.x.Foo" gives "Foo". A folder "Foo" has no dot,
        // so lastIndexOf gives -1 and the whole text is kept.
        final String key = (owner != null) ? owner : directory;
        if (key == null) {
            return "/";
        }
        return key.substring(key.lastIndexOf('.') + 1);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getAuthor() {
        return author;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * @return the description of the podcast the list was read from, or null
     */
    public String getSummary() {
        return summary;
    }

    public String getCategory() {
        return category;
    }

    public String getFormat() {
        return format;
    }

    public int getVersion() {
        return version;
    }

    /**
     * @return the items, in list order (read-only)
     */
    public List<AudioItem> getEntries() {
        // A read-only view of the live list: later changes to the items show through it, and calls
        // that would change it throw.
        return Collections.unmodifiableList(items);
    }

    /**
     * @return when the list was built, in ms since the epoch, unless the builder was given another
     *         time
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Builds a Playlist. A screen gives it the storage slug, the four resource arrays and its
     * modes; a playlist manager gives it the id and name of a seed list, its metadata and the four
     * arrays, and build() then fetches and expands every REMOTE_PLAYLIST and PODCAST_FEED entry
     * over HTTP. build() blocks while it fetches, so a manager calls it on its worker thread;
     * cancel() may be called from any thread.
     */
    public static class PlaylistBuilder {

        /**
         * Namespace of the podcast extension elements readFeed reads: duration, author, subtitle
         * and image.
         */
        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        /**
         * Per fetch: 15 s to connect and 30 s between reads.
         */
        private static final int CONNECT_TIMEOUT_MS = 15000;
        private static final int READ_TIMEOUT_MS = 30000;

        private String id;
        private String name;
        private String title;
        private String imageUrl;
        private String subtitle;
        private String author;
        private String directory;
        private String category;
        private String format;
        private String owner;
        private int version;
        private long timestamp;
        /**
         * Items from with(List), placed before the arrays' entries by build().
         */
        private final List<AudioItem> entries = new ArrayList<AudioItem>();
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private RefreshMode refreshMode = RefreshMode.MANUAL;
        private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        private RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Volatile because cancel() writes it from another thread while build() reads it on the
         * worker.
         */
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;
        /** The fetch in progress, so that cancel() can break it off. */
        private volatile HttpURLConnection connection;

        /**
         * For screens. The context is not kept; setResources takes one when it reads the arrays.
         */
        public PlaylistBuilder(Context context) {
        }

        /**
         * For playlist managers, which rebuild a list they already hold.
         */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Sets the storage slug "&lt;Class&gt;/…_playlist_…": it becomes the list's id, its last part
         * the name and its first part the asset folder.
         */
        public PlaylistBuilder setFilename(String filename) {
            this.id = filename;
            // "Foo/x_playlist_y" gives the name "x_playlist_y"; with no slash, the whole slug is
            // the name.
            this.name = (filename != null) ? filename.substring(filename.lastIndexOf('/') + 1) : null;
            return this;
        }

        /**
         * Reads the four parallel string arrays: file (URL or asset name), title, description and
         * type token (an AudioItem.TrackType name) of each entry.
         */
        public PlaylistBuilder setResources(Context context, int files, int titles, int descs, int types) {
            final Resources resources = context.getResources();
            // The four arrays must line up by index: entry i of each describes the same item.
            return setTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descs), resources.getStringArray(types));
        }

        /**
         * The four parallel arrays, as in setResources. Their entries follow the items given with
         * with(List).
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descs, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descs;
            this.types = types;
            return this;
        }

        public PlaylistBuilder setRefreshMode(RefreshMode refreshMode) {
            this.refreshMode = refreshMode;
            return this;
        }

        public PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
            this.shuffleMode = shuffleMode;
            return this;
        }

        public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
            this.repeatMode = repeatMode;
            return this;
        }

        /**
         * @param className the full class name of the activity the list belongs to
         */
        public PlaylistBuilder setOwner(String className) {
            this.owner = className;
            return this;
        }

        /**
         * The title, and likewise image, subtitle and author, win over those of a fetched feed.
         */
        public PlaylistBuilder withTitle(String title) {
            this.title = title;
            return this;
        }

        public PlaylistBuilder withImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public PlaylistBuilder withSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public PlaylistBuilder withAuthor(String author) {
            this.author = author;
            return this;
        }

        /**
         * The asset folder; without it, the first part of the id is used.
         */
        public PlaylistBuilder withDirectory(String directory) {
            this.directory = directory;
            return this;
        }

        public PlaylistBuilder withCategory(String category) {
            this.category = category;
            return this;
        }

        public PlaylistBuilder setFormat(String format) {
            this.format = format;
            return this;
        }

        /**
         * The with overloads are told apart by argument type: with(5) sets the version, while
         * with(5L) sets the timestamp.
         */
        public PlaylistBuilder with(int version) {
            this.version = version;
            return this;
        }

        /**
         * Items that come first in the list, before those of the arrays.
         */
        public PlaylistBuilder with(List<AudioItem> entries) {
            // Repeated calls add up; a null list is ignored.
            if (entries != null) {
                this.entries.addAll(entries);
            }
            return this;
        }

        /**
         * @param timestamp the list's time in ms since the epoch; 0 means the time of build()
         */
        public PlaylistBuilder with(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }

        /**
         * Stops a build in progress (it then returns null) or one not yet begun. Safe from any
         * thread.
         */
        public void cancel() {
            // The state is set before the disconnect, so the IOException the broken fetch throws
            // is treated as a cancel and not as a failure.
            state = PlaylistFile.State.CANCELLED;
            // Read once into a local, since fetch may clear the field between the null check and
            // the disconnect.
            final HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /**
         * Makes the list, fetching and expanding its REMOTE_PLAYLIST and PODCAST_FEED entries.
         * 
         * @return the list, or null when cancelled, when a fetch or a parse fails, or when a type
         *         token names no AudioItem.TrackType
         */
        public Playlist build() {
            // A cancel that arrives before build() makes it return null at once, without fetching
            // anything.
            if (state == PlaylistFile.State.CANCELLED) {
                return null;
            }
            state = PlaylistFile.State.RUNNING;

            final Playlist playlist = new Playlist(id, name);
            // Items from with(List) come first, then the arrays' entries and their expansions, in
            // array order.
            playlist.items.addAll(entries);
            try {
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        // Checked between entries, so a cancel takes effect at the next entry even
                        // when no fetch is in flight.
                        if (isCancelled()) {
                            return null;
                        }
                        // at() tolerates shorter titles, descriptions or types arrays. A missing
                        // type gives null, which trackType rejects, so a types array shorter than
                        // files fails the whole build.
                        addEntry(playlist, files[i], at(titles, i), at(descriptions, i), trackType(at(types, i)));
                    }
                }
            } catch (IOException e) {
                // A single failing entry discards the whole list; build() never returns a list
                // that is only partly built.
                return failed(e);
            } catch (XmlPullParserException e) {
                return failed(e);
            } catch (IllegalArgumentException e) {
                return failed(e);
            }

            // A feed's metadata fills only what the builder was not given.
            playlist.title = pick(title, playlist.title);
            playlist.imageUrl = pick(imageUrl, playlist.imageUrl);
            playlist.subtitle = pick(subtitle, playlist.subtitle);
            playlist.author = pick(author, playlist.author);
            playlist.directory = directory;
            // "Foo/x_playlist_y" gives the folder "Foo". A slug that starts with '/', or has no
            // slash, gets no folder.
            if (directory == null && id != null && id.indexOf('/') > 0) {
                playlist.directory = id.substring(0, id.indexOf('/'));
            }
            playlist.category = category;
            playlist.format = format;
            playlist.owner = owner;
            playlist.version = version;
            // A timestamp of 0, or never calling with(long), stamps the build time.
            playlist.timestamp = (timestamp != 0) ? timestamp : System.currentTimeMillis();
            playlist.refreshMode = refreshMode;
            playlist.repeatMode = repeatMode;
            // Called last, through the setter, so a SHUFFLE mode draws its order over the finished
            // items. No track is current yet, so that order is fully random.
            playlist.setShuffleMode(shuffleMode);

            // A cancel that arrives after the last fetch still discards the result.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistFile.State.DONE;
            return playlist;
        }

        private Playlist failed(Exception e) {
            // A failure caused by cancel() keeps the CANCELLED state and logs nothing.
            if (!isCancelled()) {
                state = PlaylistFile.State.FAILED;
                Log.w("Playlist", "Playlist " + id + " not built", e);
            }
            return null;
        }

        private void addEntry(Playlist playlist, String file, String title, String description,
                AudioItem.TrackType type) throws IOException, XmlPullParserException {
            if (type == AudioItem.TrackType.REMOTE_PLAYLIST) {
                readStations(playlist, file, title, description);
            } else if (type == AudioItem.TrackType.PODCAST_FEED) {
                readFeed(playlist, file);
            } else {
                // Every other type becomes a single item, with the file as its URI.
                playlist.items.add(new AudioItem(file, title, description, type));
            }
        }

        /**
         * Adds one live stream per station of a .pls or .m3u playlist. A station without a title
         * of its own takes the entry's title; all take the entry's description.
         */
        private void readStations(Playlist playlist, String url, String title, String description)
                throws IOException {
            // The body is read as UTF-8, whatever the server declares.
            final String text = new String(fetch(url), "UTF-8");
            // Splits on CR LF, LF or a lone CR, so line endings from any platform read alike.
            final String[] lines = text.split("\r?\n|\r");
            int first = 0;
            // Leading blank lines are skipped before the format is decided.
            while (first < lines.length && lines[first].trim().length() == 0) {
                first++;
            }

            // A first line of "[playlist]", in any case, marks the .pls form; anything else is
            // read as .m3u.
            if (first < lines.length && lines[first].trim().equalsIgnoreCase("[playlist]")) {
                // .pls: FileN=url, TitleN=title
                final Map<Integer, String> stationFiles = new TreeMap<Integer, String>();
                // TreeMaps keep the stations in ascending number order whatever their order in the
                // file, so File2 comes before File10.
                final Map<Integer, String> stationTitles = new TreeMap<Integer, String>();
                for (String line : lines) {
                    final int eq = line.indexOf('=');
                    // eq > 0 skips lines with no key before the '='.
                    if (eq > 0) {
                        final String key = line.substring(0, eq).trim().toLowerCase();
                        final String value = line.substring(eq + 1).trim();
                        // "File1=…" has the key "file1" and the number "1". isNumber rejects keys
                        // like "filename", and numbers too long for Integer.valueOf.
                        if (key.startsWith("file") && isNumber(key.substring(4))) {
                            stationFiles.put(Integer.valueOf(key.substring(4)), value);
                        } else if (key.startsWith("title") && isNumber(key.substring(5))) {
                            stationTitles.put(Integer.valueOf(key.substring(5)), value);
                        }
                    }
                }
                // Only FileN lines make stations, so a TitleN without its FileN is ignored. A
                // repeated number keeps the later line.
                for (Map.Entry<Integer, String> station : stationFiles.entrySet()) {
                    playlist.items.add(new AudioItem(station.getValue(),
                            pick(stationTitles.get(station.getKey()), title), description,
                            AudioItem.TrackType.LIVE_STREAM));
                }
            } else {
                // .m3u: one URL per line, each perhaps after an "#EXTINF:length,title" line.
                final URL base = new URL(url);
                // A title from #EXTINF applies only to the next URL line and is cleared after it.
                String stationTitle = null;
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio One" gives "Radio One"; without a comma, the station
                        // has no title of its own.
                        stationTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative lines resolve against the playlist's URL, so "live.mp3" becomes
                        // a full URL in the same directory as the .m3u.
                        playlist.items.add(new AudioItem(new URL(base, line).toString(),
                                pick(stationTitle, title), description, AudioItem.TrackType.LIVE_STREAM));
                        stationTitle = null;
                    }
                }
            }
        }

        /**
         * Adds one item per episode of an RSS 2.0 feed: each &lt;item&gt; with an &lt;enclosure url&gt;;
         * items without one are skipped. An audio enclosure (or one of unknown type) may be
         * downloaded; any other type is played from the network only, because the cache takes only
         * audio. The channel's title becomes each episode's album and its author the artist of
         * episodes without their own.
         */
        private void readFeed(Playlist playlist, String url) throws IOException, XmlPullParserException {
            final XmlPullParser parser = Xml.newPullParser();
            // With namespace processing on, getNamespace tells plain RSS elements apart from those
            // in the podcast namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // The whole body is fetched first. A null encoding lets the parser take the encoding
            // from the document itself.
            parser.setInput(new ByteArrayInputStream(fetch(url)), null);

            String channelTitle = null;
            String channelImage = null;
            String channelSubtitle = null;
            String channelAuthor = null;
            String channelSummary = null;
            final List<AudioItem> episodes = new ArrayList<AudioItem>();

            // inItem and inImage track which element is being read; the item fields below are
            // reset at each <item>.
            boolean inItem = false;
            boolean inImage = false;
            String itemTitle = null;
            String itemDescription = null;
            String itemDate = null;
            String itemAuthor = null;
            String enclosureUrl = null;
            String enclosureType = null;
            int itemDuration = 0;

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    final String tag = parser.getName();
                    // getNamespace gives an empty string for elements outside any namespace, which
                    // is how plain RSS tags are recognised.
                    final boolean rss = "".equals(parser.getNamespace());
                    final boolean itunes = ITUNES_NS.equals(parser.getNamespace());
                    if (rss && "item".equals(tag)) {
                        inItem = true;
                        // Reset so that nothing carries over from the previous item.
                        itemTitle = itemDescription = itemDate = itemAuthor = null;
                        enclosureUrl = enclosureType = null;
                        itemDuration = 0;
                    } else if (inItem) {
                        if (rss && "title".equals(tag)) {
                            // nextText reads the element's text and moves to its end tag, so the
                            // loop's next() carries on after the element.
                            itemTitle = parser.nextText().trim();
                        } else if (rss && "enclosure".equals(tag)) {
                            // Attributes are read without a namespace. An enclosure with no url
                            // leaves the item without one, and that item is skipped at </item>.
                            enclosureUrl = parser.getAttributeValue(null, "url");
                            enclosureType = parser.getAttributeValue(null, "type");
                        } else if (rss && "description".equals(tag)) {
                            itemDescription = parser.nextText().trim();
                        } else if (rss && "pubDate".equals(tag)) {
                            itemDate = parser.nextText().trim();
                        } else if (itunes && "duration".equals(tag)) {
                            // parseDuration gives 0 when the text cannot be read.
                            itemDuration = parseDuration(parser.nextText());
                        } else if (itunes && "author".equals(tag)) {
                            itemAuthor = parser.nextText().trim();
                        }
                    } else if (rss && "image".equals(tag)) {
                        // Inside <image> only <url> is read, so the image's own <title> does not
                        // replace the channel title.
                        inImage = true;
                    } else if (inImage) {
                        if (rss && "url".equals(tag)) {
                            channelImage = parser.nextText().trim();
                        }
                    } else if (rss && "title".equals(tag)) {
                        // Reached only outside items and the image, so this is the channel's
                        // title.
                        channelTitle = parser.nextText().trim();
                    } else if (rss && "description".equals(tag)) {
                        channelSummary = parser.nextText().trim();
                    } else if (itunes && "subtitle".equals(tag)) {
                        channelSubtitle = parser.nextText().trim();
                    } else if (itunes && "author".equals(tag)) {
                        channelAuthor = parser.nextText().trim();
                    } else if (itunes && "image".equals(tag) && channelImage == null) {
                        // The podcast image's href is taken only when no image URL has been read
                        // before it.
                        channelImage = parser.getAttributeValue(null, "href");
                    }
                } else if (event == XmlPullParser.END_TAG && "".equals(parser.getNamespace())) {
                    // Only end tags without a namespace are handled, so the end of a prefixed
                    // image element does not clear inImage.
                    if ("item".equals(parser.getName())) {
                        inItem = false;
                        if (enclosureUrl != null && enclosureUrl.length() > 0) {
                            // A missing or empty type counts as audio. "audio/mpeg", or no type at
                            // all, gives DOWNLOADABLE_FILE; "video/mp4" gives REMOTE_FILE.
                            final boolean audio = enclosureType == null || enclosureType.length() == 0
                                    || enclosureType.startsWith("audio/");
                            final AudioItem episode = new AudioItem(enclosureUrl, itemTitle, itemDescription,
                                    audio ? AudioItem.TrackType.DOWNLOADABLE_FILE : AudioItem.TrackType.REMOTE_FILE);
                            episode.artist = itemAuthor;
                            episode.date = itemDate;
                            // yearOf gives null when the pubDate cannot be read.
                            episode.year = yearOf(itemDate);
                            episode.duration = itemDuration;
                            episodes.add(episode);
                        }
                    } else if ("image".equals(parser.getName())) {
                        inImage = false;
                    }
                }
            }

            // Applied after the whole feed has been read, so channel elements that come after the
            // items still reach every episode.
            for (AudioItem episode : episodes) {
                episode.album = channelTitle;
                // An episode's own author comes first, and pick treats an empty one as missing.
                episode.artist = pick(episode.artist, channelAuthor);
            }
            playlist.items.addAll(episodes);
            // Here the playlist's value comes first. build() later puts the builder's own values
            // over these.
            playlist.title = pick(playlist.title, channelTitle);
            playlist.imageUrl = pick(playlist.imageUrl, channelImage);
            playlist.subtitle = pick(playlist.subtitle, channelSubtitle);
            playlist.author = pick(playlist.author, channelAuthor);
            playlist.summary = pick(playlist.summary, channelSummary);
        }

        /**
         * GETs a URL and returns the body. Anything but 200 OK is an IOException.
         */
        private byte[] fetch(String url) throws IOException {
            // openConnection does not connect yet; the request is made at getResponseCode.
            final URLConnection opened = new URL(url).openConnection();
            if (!(opened instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP URL: " + url);
            }
            final HttpURLConnection c = (HttpURLConnection) opened;
            // Published before the cancel check below. A cancel() racing with this line is either
            // seen by that check or finds this connection and disconnects it.
            connection = c;
            try {
                if (isCancelled()) {
                    throw new IOException("Cancelled");
                }
                c.setConnectTimeout(CONNECT_TIMEOUT_MS);
                c.setReadTimeout(READ_TIMEOUT_MS);
                final int code = c.getResponseCode();
                // Any other status fails the fetch, including a 3xx the connection did not follow
                // itself.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " from " + url);
                }
                final InputStream in = c.getInputStream();
                try {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    copy(in, out);
                    return out.toByteArray();
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before the disconnect, so a later cancel() never reaches a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * Reads itunes:duration: "h:mm:ss", "m:ss" or seconds. 0 when it can't.
         */
        private static int parseDuration(String text) {
            int seconds = 0;
            // "1:02:03" gives (1*60+2)*60+3 = 3723, "45" gives 45, and "1:xx" gives 0.
            for (String part : text.trim().split(":")) {
                if (!isNumber(part)) {
                    return 0;
                }
                seconds = seconds * 60 + Integer.parseInt(part);
            }
            return seconds;
        }

        private static String yearOf(String date) {
            final Date parsed = DateParser.parseDate(date);
            if (parsed == null) {
                return null;
            }
            // Calendar.getInstance uses the device's default time zone, so the year is that of the
            // date in that zone.
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsed);
            return String.valueOf(calendar.get(Calendar.YEAR));
        }

        private static boolean isNumber(String text) {
            // Nine digits at most keep Integer.valueOf and parseInt within int range: 999999999
            // fits, while ten digits might not.
            if (text.length() == 0 || text.length() > 9) {
                return false;
            }
            for (int i = 0; i < text.length(); i++) {
                if (!Character.isDigit(text.charAt(i))) {
                    return false;
                }
            }
            return true;
        }

        private static String at(String[] values, int index) {
            // Lets the arrays differ in length; a missing value reads as null.
            return (values != null && index < values.length) ? values[index] : null;
        }
    }

    /**
     * A playlist's JSON file in the app's private files: load() reads one, toPlaylist() gives its
     * list, save() writes one. Another thread may set state to CANCELLED to stop a load.
     */
    public static class PlaylistFile {

        public enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile so that another thread can set CANCELLED while load runs.
         */
        public volatile State state = State.PENDING;

        /**
         * When the file was last written, in ms since the epoch (set by load and save).
         */
        public long lastModified;

        /**
         * The list read by load, or the one given to the saving constructor.
         */
        private Playlist playlist;

        /**
         * For loading.
         */
        public PlaylistFile() {
        }

        /**
         * For saving that list.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads the file; a cancel stops it before it reads or parses.
         * 
         * @throws FileNotFoundException if there is no such file
         * @throws IOException if it can't be read or is not a playlist
         */
        public void load(Context context, String file) throws IOException {
            // A load cancelled before it starts leaves the file unread and the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                // The file is opened first, so a missing file throws FileNotFoundException before
                // lastModified is read.
                final InputStream in = context.openFileInput(file);
                lastModified = context.getFileStreamPath(file).lastModified();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                // A cancel during reading or parsing makes load return quietly, with playlist
                // unchanged.
                if (isCancelled()) {
                    return;
                }
                final Playlist loaded = fromJson(new JSONObject(out.toString("UTF-8")));
                if (isCancelled()) {
                    return;
                }
                // Set only after both cancel checks, so a cancelled load never replaces the list
                // already held.
                playlist = loaded;
                state = State.DONE;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                // JSON errors are turned into IOException, so callers handle a single exception
                // type.
                throw new IOException("Not a playlist: " + file, e);
            }
        }

        /**
         * @return the list read by load, or the one given to be saved; null if there is none
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the list as JSON to a private file of that name.
         * 
         * @throws IOException if there is no list or it can't be written
         */
        public void save(Context context, String file) throws IOException {
            state = State.RUNNING;
            try {
                if (playlist == null) {
                    throw new IOException("No playlist to save");
                }
                // The JSON is built in full before the file is opened. A JSON error therefore
                // leaves the existing file as it was, since openFileOutput would truncate it.
                final byte[] json = toJson(playlist).toString().getBytes("UTF-8");
                final OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json);
                } finally {
                    out.close();
                }
                // Read back from the file system after the write, so lastModified matches what
                // load will see later.
                lastModified = context.getFileStreamPath(file).lastModified();
                state = State.DONE;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Playlist not saved: " + file, e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            final JSONObject json = new JSONObject();
            // put drops null values and text() reads missing keys back as null, so null fields
            // survive the round trip.
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("title", p.title);
            json.put("imageUrl", p.imageUrl);
            json.put("subtitle", p.subtitle);
            json.put("author", p.author);
            json.put("directory", p.directory);
            json.put("summary", p.summary);
            json.put("category", p.category);
            json.put("format", p.format);
            json.put("owner", p.owner);
            json.put("version", p.version);
            json.put("timestamp", p.timestamp);
            json.put("refreshMode", p.refreshMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            // The current index is saved but the shuffle order is not; a new order is drawn on
            // load.
            json.put("currentIndex", p.currentIndex);
            final JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                final JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("type", item.trackType.name());
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("date", item.date);
                itemJson.put("duration", item.duration);
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // version, timestamp, the modes, the items and each item's type and duration are
            // required keys. A file that lacks one fails as "Not a playlist".
            final Playlist p = new Playlist(text(json, "id"), text(json, "name"));
            p.title = text(json, "title");
            p.imageUrl = text(json, "imageUrl");
            p.subtitle = text(json, "subtitle");
            p.author = text(json, "author");
            p.directory = text(json, "directory");
            p.summary = text(json, "summary");
            p.category = text(json, "category");
            p.format = text(json, "format");
            p.owner = text(json, "owner");
            p.version = json.getInt("version");
            p.timestamp = json.getLong("timestamp");
            try {
                p.refreshMode = RefreshMode.valueOf(json.getString("refreshMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                final JSONArray items = json.getJSONArray("items");
                for (int n = 0; n < items.length(); n++) {
                    final JSONObject itemJson = items.getJSONObject(n);
                    final AudioItem item = new AudioItem(text(itemJson, "uri"), text(itemJson, "title"),
                            text(itemJson, "description"), AudioItem.TrackType.valueOf(itemJson.getString("type")));
                    item.artist = text(itemJson, "artist");
                    item.album = text(itemJson, "album");
                    item.year = text(itemJson, "year");
                    item.date = text(itemJson, "date");
                    item.duration = itemJson.getInt("duration");
                    p.items.add(item);
                }
                // Restored after the items, so the index is checked against them; an out-of-range
                // value gives -1.
                p.setCurrentIndex(json.getInt("currentIndex"));
                // Set after the index, so a restored SHUFFLE order starts with the saved current
                // track.
                p.setShuffleMode(ShuffleMode.valueOf(json.getString("shuffleMode")));
            } catch (IllegalArgumentException e) {
                // Mode or track type names this code does not know end up as an IOException from
                // load.
                throw new JSONException("Unknown mode or type: " + e.getMessage());
            }
            return p;
        }

        private static String text(JSONObject json, String key) throws JSONException {
            // A missing key and a JSON null both read as null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    private static String pick(String first, String second) {
        // Empty counts as missing: pick("", "B") gives "B", and pick(null, null) gives null.
        return (first != null && first.length() > 0) ? first : second;
    }

    /**
     * Copies until the end of the stream; neither stream is closed here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
