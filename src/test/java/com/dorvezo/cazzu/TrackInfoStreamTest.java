/*
 * Runs AudioInfoTask against a local HttpServer that serves a stats page at /7.html and records
 * every listener callback in order. The task is given a ";stream.mp3" URL on the server's root and
 * still reaches /7.html, so it derives the page from the stream's host and port. A well-formed
 * page yields a ShoutcastInfo. A page without stats, an error status and an unreachable server
 * each yield an error code.
 */
package com.dorvezo.cazzu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The stream lookup as the screens run it, against a local Shoutcast stats page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoStreamTest {
    private HttpServer server;
    private String url;
    private final List<Object> results = new ArrayList<>();

    private void serve(final int status, final String page) throws Exception {
        // Port 0 lets the system pick a free port. The URL is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /**
     * get waits up to 10 s for the background work. The listener callbacks run on the main looper
     * afterwards, so it is idled before the results are read.
     */
    private Object[] lookup() throws Exception {
        results.clear();
        new AudioInfoTask(new ShoutcastInfoListener() {
            @Override
            public void onInfoLoaded(ShoutcastInfo info) {
                results.add(info);
            }

            @Override
            public void onInfoError(String url, int errorCode) {
                results.add(url);
                results.add(errorCode);
            }
        }).execute(url).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return results.toArray();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void statsPageGivesInfo() throws Exception {
        // Six integers come first. Only they are split off, so the comma inside "Artist - Song,
        // live" stays part of the description.
        serve(200, "<html><head></head><body>3,1,7,100,5,128,Artist - Song, live</body></html>");
        ShoutcastInfo info = (ShoutcastInfo) lookup()[0];
        assertArrayEquals(new int[]{3, 1, 7, 100, 5, 128}, new int[]{info.currentListeners,
                info.onlineStatus, info.peakListeners, info.maxListeners, info.totalListeners, info.bitrate});
        assertEquals("Artist - Song, live", info.getDescription());
    }

    @Test
    public void failuresGiveTheirCode() throws Exception {
        serve(200, "<html><body>Server is not a stream</body></html>");
        // The array has three elements, but onInfoError adds only two. The trailing null means
        // each failure also reaches onInfoLoaded with null, after the error. -1 is a page with no
        // stats, -3 a 404, and -2 nothing listening once the server is stopped.
        assertArrayEquals(new Object[]{url, -1, null}, lookup());
        server.stop(0);
        serve(404, "<html><body>Not found</body></html>");
        assertArrayEquals(new Object[]{url, -3, null}, lookup());
        server.stop(0);
        // The server was stopped just above, so the same port now refuses the connection.
        assertArrayEquals(new Object[]{url, -2, null}, lookup());
    }
}
