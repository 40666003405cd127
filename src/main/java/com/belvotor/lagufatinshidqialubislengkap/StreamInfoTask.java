/*
 * Turns a stream URL into a StreamInfo in the background. doInBackground builds the status page
 * URL on the same protocol, host and port, fetch downloads it as text, and parse splits it into
 * numbers and a title. onPostExecute then hands the result to the listener on the main thread.
 * Every failure along the way yields StreamInfo.empty(), so the listener always receives a
 * non-null value.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Fetches the Shoutcast v1 status page (/7.html) of a live stream's server.
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    public interface Listener {
        void onStreamInfo(StreamInfo info);
    }

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;

    private final Listener listener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // The stream's path is dropped; getPort() is -1 when the stream URL names no port, and
            // the URL constructor then uses the protocol's default port.
            return parse(fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")));
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onStreamInfo(info);
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Shoutcast v1 answers other clients with the stream itself, not the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // Any status other than 200 becomes an IOException, which doInBackground turns into
            // the empty instance.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1)
                    body.write(buffer, 0, count);
                // The body is collected from 4096-byte reads until end of stream and decoded as
                // UTF-8 in one go, so a multi-byte character split across two reads stays intact.
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    // The page is <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE</body></html>;
    // the song title may hold commas itself.
    static StreamInfo parse(String page) {
        // Tags are stripped and at most seven fields are split off, so a title with commas stays
        // whole: "<body>3,1,10,100,2,128,A, B</body>" gives current 3, status 1, peak 10, max 100,
        // unique 2, bitrate 128 and title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, including a page with no commas at all, means the page is not
        // in this format.
        if (fields.length < 7)
            return StreamInfo.empty();
        try {
            // The title is kept untrimmed while each number is trimmed before parsing; one
            // non-numeric count makes the whole result empty.
            StreamInfo info = new StreamInfo(fields[6]);
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
    }
}
