/*
 * Launches every launcher activity in the manifest (three are expected) the way the launcher does.
 * A local HTTP server answers the playlist's M3U. Each screen gets fresh AudioService and
 * AudioCacheService instances bound in place of real binding. The order matters: the binders are
 * registered before the activity is set up, because setup binds, and runStarted follows setup so
 * it can hand over the start intents the screen sent. Each screen's title and row texts are
 * printed, at least one row is required, and the window is drawn to a PNG.
 */
package com.dorvezo.cazzu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: opens each screen the way Android does, from the manifest's launcher entries, with
 * its services bound, gives the host's media info for its tracks, prints its title and rows and
 * draws its window into target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreensTest {

    /**
     * Hands the screens these services when they bind, as Android hands a bound service's binder.
     */
    static void bindServices(Application app, AudioService audio, AudioCacheService cache) {
        // The audio binder is keyed by component name alone. The cache binder is keyed to this
        // exact START intent, so a bind with a different cache intent does not receive it. Both
        // come from onBind on the instances passed in, so calls from the screen reach the same
        // objects runStarted feeds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
        Intent cacheIntent = new Intent("com.dorvezo.cazzu.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), cache.onBind(cacheIntent));
    }

    /**
     * Gives ShadowMediaPlayer media info of the given length for every source AudioService opens:
     * an asset (by its place in the APK, as the tag tests key it), a URL, or a kept download's file.
     */
    static void addMediaInfo(int durationMillis) {
        // An asset reaches the player as a descriptor and offset. The transform names it "asset@"
        // plus that offset. The provider ignores the source and gives every source the same
        // duration with no preparation delay.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    /**
     * Serves the local server the URLs in res name, on 127.0.0.1:8765. Other test runs on this
     * machine may hold the port for a while.
     */
    static HttpServer serve(HttpHandler handler) throws Exception {
        // On BindException the bind is retried every 100 ms. The 601st failure (i == 600, about a
        // minute) is rethrown, and any other exception escapes at once.
        for (int i = 0; ; i++) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
                server.createContext("/", handler);
                server.start();
                return server;
            } catch (BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Hands the intents started so far, and those they start, to their services: the audio and
     * cache services to the instances given, the others (intent services) to a new instance each.
     */
    @SuppressWarnings("unchecked")
    static void runStarted(Application app, AudioService audio, AudioCacheService cache) {
        // Idling first makes sure starts that the screen posted during setup are recorded.
        // getNextStartedService then removes one recorded start per turn. Since the looper is
        // idled after each handled intent, starts made by that service are also picked up before
        // the loop ends.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                try {
                    // Any other component is built as an IntentService: a new instance handles
                    // this one intent and is destroyed. A class name that cannot be loaded fails
                    // the test.
                    Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent)
                            .create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startsEachLauncherScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The remote side: an expandable playlist's M3U names two files of the server.
        HttpServer server = serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".m3u")
                    ? ("#EXTM3U\n#EXTINF:1,Served One\nhttp://127.0.0.1:8765/files/one.wav\n"
                    + "#EXTINF:1,Served Two\nhttp://127.0.0.1:8765/files/two.wav\n").getBytes(StandardCharsets.UTF_8)
                    : new byte[0];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(3, entries.size());
        for (ResolveInfo entry : entries) {
            ComponentName component = new ComponentName(entry.activityInfo.packageName, entry.activityInfo.name);
            // New service instances per screen keep one screen's playback and cache state from
            // reaching the next. Binding is registered again for them.
            AudioService audio = Robolectric.buildService(AudioService.class).create().get();
            AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
            bindServices(app, audio, cache);
            // Copies the launcher intent, clears its package and names the component explicitly.
            // NEW_TASK matches a start from outside an activity. setup() takes the activity
            // through create, start, resume and making it visible.
            Intent start = new Intent(launcher).setPackage(null).setComponent(component)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity screen = Robolectric.buildActivity(
                    Class.forName(component.getClassName()).asSubclass(Activity.class), start).setup().get();
            runStarted(app, audio, cache);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            addMediaInfo(500);

            // For a class directly in the app package, getShortClassName starts with a dot, which
            // substring(1) drops. The result names both the printed line and the PNG.
            String name = component.getShortClassName().substring(1);
            System.out.println(name + ": " + screen.getTitle());
            RecyclerView rows = screen.findViewById(R.id.recycler);
            // getChildCount counts only the rows laid out on screen, not the adapter's size.
            for (int i = 0; i < rows.getChildCount(); i++) {
                System.out.println("  " + (i + 1) + ". "
                        + ((TextView) rows.getChildAt(i).findViewById(android.R.id.text1)).getText());
            }
            assertTrue(rows.getChildCount() > 0);

            View window = screen.getWindow().getDecorView();
            // The bitmap matches the laid-out decor view. The NATIVE graphics mode on the class is
            // what makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // The target directory must already exist relative to the working directory, or
            // FileOutputStream throws.
            File png = new File("target", name + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  " + png);
        }
        // stop(0) closes the server at once without waiting for open exchanges.
        server.stop(0);
    }
}
