package com.prinenix.ceylontvapp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the internet radio stations and the podcast host, which can't be had here. It serves
 * on 127.0.0.1, from its own state:
 * <ul>
 * <li>/radioN/stream: a live MP3 stream of generated silent frames at 128 kbit/s, until the
 * listener hangs up;</li>
 * <li>/radioN/7.html: the station's Shoutcast v1 status line (current listeners = its open stream
 * connections, stream status, peak, max, unique listeners = distinct addresses, bitrate, and the
 * song title it is sending now). radio3 has no status page, like a server without one;</li>
 * <li>/radioN.pls: a playlist naming station N's stream;</li>
 * <li>/podcast.xml: an RSS 2.0 feed with three episodes, whose enclosures /episodes/N.mp3 (generated
 * frames, with Content-Length) and image /cover.png it serves too.</li>
 * </ul>
 * Start: {@code java stubs/com/prinenix/ceylontvapp/stubs/StandInServer.java [port]} (default 8089),
 * or {@code new StandInServer(port).start()} and {@code stop()} in a test (port 0 picks a free one).
 */
public class StandInServer implements HttpHandler {

    public static final int DEFAULT_PORT = 8089;

    private static final int BITRATE = 128;
    private static final int MAX_LISTENERS = 32;
    private static final long SONG_MILLIS = 180000;

    /** One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, mono: header and zero side info = silence */
    private static final byte[] FRAME = new byte[144 * BITRATE * 1000 / 44100];
    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC0;
    }
    private static final double FRAMES_PER_SECOND = 44100 / 1152.0;

    /** A radio station: what it plays and who listens */
    private static class Station {
        final String name;
        final boolean hasStatusPage;
        final String[] songs;
        final List<InetAddress> listeners = new ArrayList<InetAddress>();
        int peakListeners;

        Station(String name, boolean hasStatusPage, String... songs) {
            this.name = name;
            this.hasStatusPage = hasStatusPage;
            this.songs = songs;
        }
    }

    /** A podcast episode: its length in seconds decides its file */
    private static class Episode {
        final String title;
        final String description;
        final String pubDate;
        final int seconds;

        Episode(String title, String description, String pubDate, int seconds) {
            this.title = title;
            this.description = description;
            this.pubDate = pubDate;
            this.seconds = seconds;
        }

        int frames() {
            return (int) (seconds * FRAMES_PER_SECOND);
        }
    }

    private final Station[] stations = {
        new Station("Stand-in Radio One", true, "Morning Tide, Part 1", "Harbour Lights", "Morning Tide, Part 2"),
        new Station("Stand-in Radio Two", true, "Slow Train", "Tea Country Blues"),
        new Station("Stand-in Radio Three", false, "Night Shift")
    };

    private final Episode[] episodes = {
        new Episode("Episode 1: Arrival", "We land and look around.", "Mon, 06 Jan 2014 09:00:00 +0000", 30),
        new Episode("Episode 2: Hill Country", "A ride up to the tea gardens.", "Mon, 13 Jan 2014 09:00:00 +0000", 45),
        new Episode("Episode 3: The Coast", "Back down to the sea.", "Mon, 20 Jan 2014 09:00:00 +0000", 60)
    };

    private final int port;
    private final long started = System.currentTimeMillis();
    private HttpServer server;
    private ExecutorService executor;

    public StandInServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).start();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        // Streams hold their thread for as long as they play.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The port it listens on, the chosen one when started with port 0 */
    public int getPort() {
        return server.getAddress().getPort();
    }

    private String base() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.matches("/radio[1-9]\\.pls") && path.charAt(6) - '0' <= stations.length) {
                sendText(exchange, "audio/x-scpls", playlist(path.charAt(6) - '1'));
            } else if (path.equals("/podcast.xml")) {
                sendText(exchange, "application/rss+xml; charset=UTF-8", feed());
            } else if (path.equals("/cover.png")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
                send(exchange, "image/png", png.toByteArray());
            } else if (path.matches("/episodes/[1-9]\\.mp3") && path.charAt(10) - '0' <= episodes.length) {
                sendEpisode(exchange, episodes[path.charAt(10) - '1']);
            } else if (path.matches("/radio[1-9]/(stream|7\\.html)") && path.charAt(6) - '0' <= stations.length) {
                Station station = stations[path.charAt(6) - '1'];
                if (path.endsWith("/stream")) {
                    stream(exchange, station);
                } else if (station.hasStatusPage) {
                    sendText(exchange, "text/html", statusPage(station));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private String playlist(int i) {
        StringBuilder pls = new StringBuilder("[playlist]\n");
        pls.append("File1=").append(base()).append("radio").append(i + 1).append("/stream\n");
        pls.append("Title1=").append(stations[i].name).append('\n');
        pls.append("Length1=-1\n");
        return pls.append("NumberOfEntries=1\nVersion=2\n").toString();
    }

    /** The song the station is sending now: each plays for three minutes from the server's start */
    private String currentSong(Station station) {
        return station.songs[(int) ((System.currentTimeMillis() - started) / SONG_MILLIS % station.songs.length)];
    }

    private String statusPage(Station station) {
        // Stream status 1: the station always has its source.
        String listeners;
        synchronized (station) {
            listeners = station.listeners.size() + ",1," + station.peakListeners + "," + MAX_LISTENERS + ","
                    + new HashSet<InetAddress>(station.listeners).size();
        }
        return "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners + ","
                + BITRATE + "," + currentSong(station) + "</body></html>";
    }

    private void stream(HttpExchange exchange, Station station) throws IOException {
        InetAddress listener = exchange.getRemoteAddress().getAddress();
        synchronized (station) {
            station.listeners.add(listener);
            station.peakListeners = Math.max(station.peakListeners, station.listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", station.name);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // Sends no icy-metaint header and never interleaves song titles into the audio,
            // whatever the request asks; a SHOUTcast server does so for clients that send
            // Icy-MetaData: 1, so here the title can only be read from 7.html.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Half a second of frames every half second, until the listener hangs up or the server stops.
            while (true) {
                for (int i = 0; i < FRAMES_PER_SECOND / 2; i++) {
                    out.write(FRAME);
                }
                out.flush();
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (IOException e) {
            // the listener hung up
        } finally {
            synchronized (station) {
                station.listeners.remove(listener);
            }
        }
    }

    private String feed() {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
                + "<title>Stand-in Podcast</title>\n<link>" + base() + "</link>\n"
                + "<description>Three short trips around the island.</description>\n"
                + "<itunes:author>Stand-in Host</itunes:author>\n"
                + "<itunes:subtitle>Travel notes</itunes:subtitle>\n"
                + "<image><url>" + base() + "cover.png</url><title>Stand-in Podcast</title><link>" + base()
                + "</link></image>\n");
        for (int i = 0; i < episodes.length; i++) {
            Episode episode = episodes[i];
            String url = base() + "episodes/" + (i + 1) + ".mp3";
            rss.append("<item>\n<title>").append(episode.title).append("</title>\n<description>")
                    .append(episode.description).append("</description>\n<enclosure url=\"").append(url)
                    .append("\" length=\"").append((long) episode.frames() * FRAME.length)
                    .append("\" type=\"audio/mpeg\"/>\n<guid>").append(url).append("</guid>\n<pubDate>")
                    .append(episode.pubDate).append("</pubDate>\n<itunes:duration>").append(episode.seconds / 60)
                    .append(String.format(":%02d", episode.seconds % 60)).append("</itunes:duration>\n</item>\n");
        }
        return rss.append("</channel>\n</rss>\n").toString();
    }

    private void sendEpisode(HttpExchange exchange, Episode episode) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, (long) episode.frames() * FRAME.length);
        OutputStream out = exchange.getResponseBody();
        for (int i = 0; i < episode.frames(); i++) {
            out.write(FRAME);
        }
    }

    private void sendText(HttpExchange exchange, String type, String text) throws IOException {
        send(exchange, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }
}
