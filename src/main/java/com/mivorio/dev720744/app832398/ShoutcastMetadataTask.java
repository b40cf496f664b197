/*
 * Fetches the stream server's status page on the AsyncTask worker thread and parses its single
 * line into TrackMetadata. On failure it sets the inherited page and error fields and returns
 * null, and TrackInfoTask.onPostExecute passes them to the callback.
 */
package com.mivorio.dev720744.app832398;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast v1 server: the /7.html page beside the stream,
 * whose body is the line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE.
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String> {
    // More than a status page ever holds; a server that streams audio here is cut off.
    private static final int MAX_PAGE = 16 * 1024;

    ShoutcastMetadataTask(Callback callback) {
        super(callback);
    }

    ShoutcastMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            // Keeps the stream url's protocol, host and port but replaces its path and query with
            // /7.html. A url without a port passes -1, which means the protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A SHOUTcast v1 server sends its stream instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both timeouts are 10 seconds, after which an IOException reports UNREACHABLE.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // getErrorStream may be null, in which case read returns null and the callback
                // gets a null page.
                page = read(connection.getErrorStream());
                error = NO_STATUS_PAGE;
                return null;
            }
            page = read(connection.getInputStream());
            TrackMetadata metadata = parse(page);
            if (metadata == null) {
                // The page is kept for the callback, and null is still returned.
                error = NOT_STATUS_LINE;
            }
            return metadata;
        } catch (IOException e) {
            // Also covers a malformed url and timeouts; page is only set if it was read before the
            // failure.
            error = UNREACHABLE;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(in, "UTF-8")) {
            char[] buffer = new char[4096];
            // The length is checked before each read, so the text stops at MAX_PAGE plus at most
            // 4095 characters: at 16383 characters, one more 4096-character chunk gives 20479.
            for (int n; text.length() < MAX_PAGE && (n = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
        }
        return text.toString();
    }

    /**
     * The status in a 7.html page, or null when the page holds no status line. The song title may
     * itself hold commas, so it is the rest of the line after the sixth.
     */
    static TrackMetadata parse(String page) {
        // fromHtml removes the page's tags, and a limit of 7 keeps the title whole:
        // 12,1,40,100,9,128,Artist - Song, Live gives six numbers and the title Artist - Song,
        // Live.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Any number field that is not an integer makes the whole page unreadable, and
                // parse returns null.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
    }
}
