/*
 * Network side of downloading a file. openConnection makes a GET and resolves redirects,
 * hasUnacceptableContentType lets the caller refuse a response by its type, and download copies
 * the body to disk. During the copy the listener counts bytes and may cancel. Callers open, check,
 * then download the same connection. download always disconnects it, and a cancel or a failed read
 * never leaves a partial file behind.
 */
package com.prinenix.ceylontvapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP(S) downloads for FileDownloader: open a GET, check its content type, copy its body to a
 * file.
 */
public class HttpDownloader
{
    /**
     * Reports a download's progress and asks whether to go on.
     */
    public interface ProgressListener
    {
        /** The bytes of the last read. */
        void addBytes(long bytes);

        /**
         * Called after each read with the length the server announced (-1 if none).
         *
         * @return true to cancel the download.
         */
        boolean onProgress(long totalBytes);
    }

    /**
     * Counts the redirects followed, not the requests made.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Opens a GET request for the URL and follows redirects, also those between http and https,
     * which HttpURLConnection does not follow itself.
     *
     * @param accept value of the Accept header, or null for none.
     * @param headers further request headers, or null.
     * @return the connection with the response headers read, or null if the URL is not http(s).
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                                   int connectMs, int readMs) throws IOException
    {
        for (int redirects = 0; ; redirects++)
        {
            URL location = new URL(url);
            String protocol = location.getProtocol();
            // Also ends the chain with null when a redirect points to a scheme other than http or
            // https.
            if (!"http".equals(protocol) && !"https".equals(protocol))
                return null;

            HttpURLConnection connection = (HttpURLConnection)location.openConnection();
            connection.setConnectTimeout(connectMs);
            connection.setReadTimeout(readMs);
            // Same-scheme redirects are followed inside the connection. So a 3xx that reaches the
            // check below is one the connection would not follow itself, such as http to https.
            connection.setInstanceFollowRedirects(true);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (headers != null)
            {
                for (Map.Entry<String, String> header : headers.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
            }

            // getResponseCode sends the request and reads the status and headers; no request
            // header can be set after this.
            int code = connection.getResponseCode();
            String next = connection.getHeaderField("Location");
            // Returned unchanged: any non-3xx status, a 3xx without Location, or the response
            // after five followed redirects. redirects counts from 0, so at most six requests are
            // made.
            if (code < 300 || code >= 400 || next == null || redirects == MAX_REDIRECTS)
                return connection;
            // The abandoned response is closed before the next request is made.
            connection.disconnect();
            // new URL(base, next) resolves a relative Location such as "/a/b" against the URL just
            // requested. url is reassigned here, so each hop resolves against the last URL, not
            // the first.
            url = new URL(location, next).toString();
        }
    }

    /**
     * true when the response's content type, without its parameters, is one of the given types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types)
    {
        String contentType = connection.getContentType();
        // A response without a Content-Type header is never refused.
        if (contentType == null)
            return false;
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        // "Text/HTML; charset=UTF-8" becomes "text/html", which matches a listed "text/html"
        // written in any case.
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : types)
        {
            if (contentType.equals(type.toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    /**
     * Copies the response body to the file. A cancel from the listener or a failed read deletes
     * the partial file.
     *
     * @throws IOException for an error status or a failed read or write.
     */
    public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException
    {
        try
        {
            int code = connection.getResponseCode();
            // 4xx and 5xx fail before any file is opened, so an error page is never saved as the
            // download.
            if (code >= 400)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            // -1 when the server sends no length; it is passed on to onProgress as it is.
            long totalBytes = connection.getContentLength();

            InputStream in = connection.getInputStream();
            try
            {
                copy(in, file, totalBytes, listener);
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            // Runs on every path, including an error status and a failed copy, so callers never
            // disconnect the connection themselves.
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, File file, long totalBytes, ProgressListener listener) throws IOException
    {
        boolean complete = false;
        // Creates or truncates the file. The listener must not be null, since it is called after
        // every read.
        OutputStream out = new FileOutputStream(file);
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            boolean cancelled = false;
            // cancelled is tested before read, so once the listener asks to cancel, no further
            // read is started.
            while (!cancelled && (count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
                listener.addBytes(count);
                cancelled = listener.onProgress(totalBytes);
            }
            // Stays false when a read or write throws, so the finally block deletes the partial
            // file in that case as well.
            complete = !cancelled;
        }
        finally
        {
            // The stream is closed before the delete, so the file is no longer held open when it
            // is removed.
            out.close();
            if (!complete)
                file.delete();
        }
    }
}
