/*
 * doInBackground derives the status page URL, fetches it over HTTP with timeouts and a browser
 * User-Agent, and parses its body; on failure it records an error code in a field and returns
 * null. onPostExecute then calls onResult with the info, or onError with the stream URL and that
 * code, so the url and error fields carry state from the background step to the main thread. read
 * caps the download, and parse splits the body's status line into a ShoutcastInfo.
 */
package com.prinenix.ceylontvapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the Shoutcast v1 status page of a live stream's server and hands what it says to the
 * callback on the main thread. The page 7.html sits beside the stream: for http://host:8000/ or
 * http://host:8000/;stream.mp3 it is http://host:8000/7.html. Its body holds one line, "current
 * listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title", where
 * the title may itself hold commas.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * Receives the result of a ShoutcastInfoTask on the main thread.
     */
    public interface ShoutcastInfoCallback {

        void onResult(ShoutcastInfo info);

        /**
         * @param url The stream URL the task was given
         * @param code -1 the URL is bad, -3 its server has no status page (neither changes on
         *     asking again), -2 the server could not be reached or read
         */
        void onError(String url, int code);
    }

    /**
     * The negative codes handed to onError; a result is never reported with a code.
     */
    static final int ERROR_BAD_URL = -1;
    static final int ERROR_READING = -2;
    static final int ERROR_NO_STATUS_PAGE = -3;

    /**
     * Applied separately to connecting and to each read.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * A status page is a few hundred bytes; a longer answer is something else, such as the stream.
     */
    private static final int MAX_PAGE_LENGTH = 8192;

    private final ShoutcastInfoCallback callback;

    /** Set in the background, read in onPostExecute */
    private String url;
    private int error;

    public ShoutcastInfoTask(ShoutcastInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        URL statusPage;
        try {
            statusPage = new URL(new URL(url), "7.html");
        } catch (MalformedURLException e) {
            error = ERROR_BAD_URL;
            return null;
        }
        // A valid URL of another scheme, such as ftp or file, counts as a bad URL, since only an
        // HTTP connection can be cast and queried below.
        if (!statusPage.getProtocol().equals("http") && !statusPage.getProtocol().equals("https")) {
            error = ERROR_BAD_URL;
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the stream instead of the page to clients that are no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // A 4xx status such as 404 means the server has no such page; any other status but
                // 200, such as 503, counts as a read error that may pass on retry.
                error = (status >= 400 && status < 500) ? ERROR_NO_STATUS_PAGE : ERROR_READING;
                return null;
            }
            ShoutcastInfo info = parse(read(connection.getInputStream()));
            // A 200 answer that is too long or holds no valid status line means the server does
            // not offer the page.
            if (info == null) {
                error = ERROR_NO_STATUS_PAGE;
            }
            return info;
        } catch (IOException e) {
            error = ERROR_READING;
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path after openConnection, including the early returns above.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Every path that returns null has set error first, so onError never gets the default 0.
        if (info != null) {
            callback.onResult(info);
        } else {
            callback.onError(url, error);
        }
    }

    /**
     * @return The page as UTF-8 text, or null if it is longer than a status page
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        try {
            // The size is checked before each read, so the loop stops once more than
            // MAX_PAGE_LENGTH bytes are in hand; at most 9216 bytes are read, and an endless
            // stream is cut off.
            while (page.size() <= MAX_PAGE_LENGTH && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // A page of exactly MAX_PAGE_LENGTH bytes is still accepted; one byte more gives null.
        return (page.size() <= MAX_PAGE_LENGTH) ? page.toString("UTF-8") : null;
    }

    /**
     * @return The status line in the page's body, or null if the page holds none
     */
    static ShoutcastInfo parse(String page) {
        if (page == null) {
            return null;
        }
        // Tags are searched in a lower-cased copy so that <BODY> also matches, and the offsets are
        // applied to the original page so the title keeps its case.
        String lowerCase = page.toLowerCase(Locale.US);
        int start = lowerCase.indexOf("<body>");
        // Searching from start skips a </body> placed before <body>; when start is -1 the search
        // begins at 0, so the start check below is still needed.
        int end = lowerCase.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // Only the first six commas separate fields; the rest belong to the title.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        // A body such as "5,1,10,100,4,128,Artist, Title" gives seven fields, the last being
        // "Artist, Title"; fewer than six commas means no status line.
        if (fields.length < 7) {
            return null;
        }
        try {
            // Each number is trimmed, so spaces or line breaks around the commas are allowed; any
            // field that is not a number makes the whole page count as having no status line.
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
