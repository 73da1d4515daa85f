/*
 * Checks that the manifest registers SoundboardIntentReceiver as the one receiver in the app's
 * package for the pause-if-playing action, and that broadcasting that action reaches an instance
 * of it.
 */
package com.dorvezo.cazzu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    @Test
    public void soundboardReceiverStandsInTheManifestAndTakesABroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.dorvezo.cazzu.soundboard.action.PAUSE_IF_PLAYING")
                .setPackage(app.getPackageName());
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        assertEquals(SoundboardIntentReceiver.class.getName(), receivers.get(0).activityInfo.name);

        // sendBroadcast only queues delivery on the main looper, so the looper is idled before the
        // receiver list is read.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getReceiversForIntent(intent).get(0) instanceof SoundboardIntentReceiver);
    }
}
