/*
 * Fetches and parses a Shoutcast stats page off the main thread. doInBackground builds the stats
 * URL from the stream's protocol, host and port, reads the body as UTF-8 lines and hands the text
 * to ShoutcastInfo.parse. A failure is kept in errorCode and reported from onPostExecute on the
 * main thread. Each instance handles one URL.
 */
package com.dorvezo.cazzu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's stats from its Shoutcast server's /7.html page (the server's root, the
 * stream's path dropped).
 */
public class AudioInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /**
     * The page was read, but parse found no stats in it.
     */
    static final int ERROR_NO_STATS = -1;
    /**
     * The connection could not be made or the read failed.
     */
    private static final int ERROR_NO_ANSWER = -2;
    /**
     * The server answered with a status other than 200.
     */
    static final int ERROR_HTTP = -3;

    private final ShoutcastInfoListener listener;
    private String url;
    private int errorCode;

    public AudioInfoTask(ShoutcastInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            // The stream's path is replaced with /7.html, keeping host and port: a stream at
            // host:8000/live is asked for host:8000/7.html.
            URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) stats.openConnection();
            // Shoutcast servers serve the stats page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP;
                    return null;
                }
                StringBuilder page = new StringBuilder();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // readLine drops line ends, so each line gets '\n' back and parse sees the
                // original line breaks.
                for (String line; (line = reader.readLine()) != null; ) {
                    page.append(line).append('\n');
                }
                ShoutcastInfo info = ShoutcastInfo.parse(page.toString());
                if (info == null) {
                    errorCode = ERROR_NO_STATS;
                }
                return info;
            } finally {
                // disconnect in finally runs on every return, including the HTTP error.
                connection.disconnect();
            }
        } catch (IOException e) {
            // IOException also covers a malformed URL, as MalformedURLException is a subclass.
            errorCode = ERROR_NO_ANSWER;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // On failure the listener gets onInfoError with the URL and code and then
        // onInfoLoaded(null) as well; on success only onInfoLoaded.
        if (info == null) {
            listener.onInfoError(url, errorCode);
        }
        listener.onInfoLoaded(info);
    }
}
