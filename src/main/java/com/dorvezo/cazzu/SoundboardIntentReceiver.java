/*
 * Receives broadcasts but takes no action on them, because onReceive has an empty body.
 */
package com.dorvezo.cazzu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
