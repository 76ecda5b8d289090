/*
 * Checks that PlaylistBuilder turns PODCAST_FEED and REMOTE_PLAYLIST entries into playable items
 * by fetching them over HTTP, and that DateParser reads RFC 822 and ISO 8601 texts. Before each
 * test a JDK HttpServer binds a free loopback port and serves fixed bodies for a feed, a PLS file
 * and an M3U file. The tests build playlists whose entries point at base plus those paths and
 * inspect the result. The server is stopped after each test.
 */
package com.prinenix.ceylontvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PlaylistBuilder's expansion of podcast feeds and remote station playlists, fetched from a small
 * HTTP server on 127.0.0.1, and DateParser.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * The feed has one complete item, one item with no enclosure, and one with an unreadable
     * pubDate, a video enclosure and a bare-seconds duration, so each branch of episode reading
     * shows up in feedBecomesEpisodes.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n"
            + "<title>Test Cast</title><description>About things</description>\n"
            + "<itunes:subtitle>Short</itunes:subtitle><itunes:author>Ann</itunes:author>\n"
            + "<image><url>http://127.0.0.1/cast.png</url><title>Image title</title></image>\n"
            + "<item><title>One</title><description>First episode</description>\n"
            + "  <enclosure url=\"http://127.0.0.1/one.mp3\" type=\"audio/mpeg\" length=\"1\"/>\n"
            + "  <pubDate>Tue, 03 Jun 2008 11:05:30 GMT</pubDate><itunes:duration>1:02:03</itunes:duration></item>\n"
            + "<item><title>No enclosure</title><pubDate>Wed, 04 Jun 2008 11:05:30 GMT</pubDate></item>\n"
            + "<item><title>Bad date</title><itunes:author>Bob</itunes:author>\n"
            + "  <enclosure url=\"http://127.0.0.1/two.mp4\" type=\"video/mp4\"/>\n"
            + "  <pubDate>someday soon</pubDate><itunes:duration>45</itunes:duration></item>\n"
            + "</channel></rss>\n";

    /**
     * Recreated for each test; base holds the scheme, host and the port the system chose, so paths
     * are appended as base + "/feed.xml".
     */
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so a port left busy by another run cannot make
        // the bind fail; a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Contexts are registered before start so the first request already finds them; any other
        // path, such as /missing.pls, gets the server's 404.
        serve("/feed.xml", FEED);
        // The second entry has a File2 line but no Title2, which is what lets the test show the
        // fallback to the entry's own title.
        serve("/radio.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1/a\nTitle1=Station A\n"
                + "Length1=-1\nFile2=http://127.0.0.1/b\nVersion=2\n");
        // The stream line is relative, so the builder must resolve it against the playlist's own
        // URL.
        serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,Station C\nstreams/c\n");
        server.start();
        // Read after start, since the actual port is only known once the socket is bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A zero delay closes the listener at once, so each test's server frees its port before
        // the next test starts its own.
        server.stop(0);
    }

    private void serve(String path, final String body) {
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Encoding first gives the byte count that sendResponseHeaders needs as the exact
                // Content-Length; the character count would differ for non-ASCII text.
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                // Closing the body stream ends the exchange; without it the client keeps waiting
                // for more bytes.
                out.close();
            }
        });
    }

    /**
     * The titles and descriptions arrays always have two slots, enough for the at most two files
     * the tests pass; types gives one entry type per file.
     */
    private static Playlist.PlaylistBuilder builder(String[] files, String... types) {
        return new Playlist.PlaylistBuilder("Podcast16007/podcast_playlist_test", "podcast_playlist_test")
                .setTracks(files, new String[] {"Entry title", "Entry title"},
                        new String[] {"Entry description", "Entry description"}, types);
    }

    @Test
    public void feedBecomesEpisodes() {
        // build fetches and parses before it returns, so the playlist is complete when the
        // assertions run.
        Playlist p = builder(new String[] {base + "/feed.xml"}, "PODCAST_FEED").build();

        assertEquals("Test Cast", p.getTitle());
        assertEquals("Short", p.getSubtitle());
        assertEquals("Ann", p.getAuthor());
        assertEquals("http://127.0.0.1/cast.png", p.getImageUrl());
        assertEquals("About things", p.getSummary());

        // The item without an enclosure is skipped.
        assertEquals(2, p.getSize());
        AudioItem one = p.getItem(0);
        assertEquals("One", one.getTitle());
        assertEquals("http://127.0.0.1/one.mp3", one.getUri());
        assertEquals("First episode", one.getDescription());
        // 1:02:03 is read as hours, minutes and seconds: 1 × 3600 + 2 × 60 + 3 = 3723.
        assertEquals(3723, one.getDuration());
        // The item has no author of its own, so the channel's itunes:author is used, and the
        // channel title becomes the album.
        assertEquals("Ann", one.getArtist());
        assertEquals("Test Cast", one.getAlbum());
        // The year is taken from the parsed pubDate.
        assertEquals("2008", one.getYear());
        // The same instant that dateParserReadsRfc822AndIso8601 checks; the item keeps the date as
        // text, and it must parse back to that millisecond.
        assertEquals(1212491130000L, DateParser.parseDate(one.getDate()).getTime());
        assertTrue(one.isDownloadable());

        // A bad date is kept as text; a non-audio enclosure is played from the network only.
        AudioItem two = p.getItem(1);
        assertEquals("someday soon", two.getDate());
        assertNull(DateParser.parseDate(two.getDate()));
        // With no parseable date there is no year to take.
        assertNull(two.getYear());
        // A bare number is read as seconds.
        assertEquals(45, two.getDuration());
        // The item's own itunes:author wins over the channel's.
        assertEquals("Bob", two.getArtist());
        assertTrue(two.isRemoteOnly());
    }

    @Test
    public void remotePlaylistsBecomeStations() {
        // Each remote playlist is expanded into its own stations, in order: two from the PLS, then
        // one from the M3U, so three items.
        Playlist p = builder(new String[] {base + "/radio.pls", base + "/radio.m3u"},
                "REMOTE_PLAYLIST", "REMOTE_PLAYLIST").build();

        assertEquals(3, p.getSize());
        // Title1 in the PLS names the first station.
        assertEquals("Station A", p.getItem(0).getTitle());
        // File2 has no title, so the entry's title given to setTracks is used.
        assertEquals("Entry title", p.getItem(1).getTitle());
        assertEquals("http://127.0.0.1/b", p.getUri(1));
        assertEquals("Station C", p.getItem(2).getTitle());
        // streams/c resolved against base + "/radio.m3u" gives base + "/streams/c".
        assertEquals(base + "/streams/c", p.getUri(2));
        // The M3U carries no description, so the entry's description is kept.
        assertEquals("Entry description", p.getItem(2).getDescription());
        assertTrue(p.getItem(2).getTrackType().isLiveStream());
    }

    @Test
    public void failedOrCancelledBuildGivesNull() {
        // The server has no context for this path and answers 404, which the builder reports as
        // null rather than as an exception.
        assertNull(builder(new String[] {base + "/missing.pls"}, "REMOTE_PLAYLIST").build());
        // An unknown type name also makes build return null.
        assertNull(builder(new String[] {base + "/feed.xml"}, "NO_SUCH_TYPE").build());

        Playlist.PlaylistBuilder cancelled = builder(new String[] {base + "/feed.xml"}, "PODCAST_FEED");
        // A cancel before build makes build return null, and the flag stays readable afterwards.
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void dateParserReadsRfc822AndIso8601() {
        // t is the instant of the first RFC 822 text below; every other form must land on the same
        // millisecond.
        long t = 1212491130000L;
        assertEquals(t, DateParser.parseDate("Tue, 03 Jun 2008 11:05:30 GMT").getTime());
        // 13:05:30 at +0200 is 11:05:30 UTC.
        assertEquals(t, DateParser.parseDate("3 Jun 2008 13:05:30 +0200").getTime());
        // Two-digit year, a named zone and no seconds: 07:05 EDT is 11:05 UTC, thirty seconds
        // before t, hence t − 30000.
        assertEquals(t - 30000, DateParser.parseDate("Tue, 03 Jun 08 07:05 EDT").getTime());
        assertEquals(t, DateParser.parseDate("2008-06-03T11:05:30Z").getTime());
        // Fractional seconds and a colon offset: 13:05:30.000+02:00 is again 11:05:30 UTC.
        assertEquals(t, DateParser.parseDate("2008-06-03T13:05:30.000+02:00").getTime());

        // Day 32 is rejected rather than rolled into the next month, so the parsing is strict.
        assertNull(DateParser.parseDate("Tue, 32 Jun 2008 11:05:30 GMT"));
        // Trailing text after an otherwise valid date fails the whole parse.
        assertNull(DateParser.parseDate("2008-06-03T11:05:30Z and more"));
        // A null input gives null rather than an exception.
        assertNull(DateParser.parseDate(null));
    }
}
