/*
 * Runnable that removes dialog 3 and shows a long toast, using the owner as the toast's context.
 */
package com.dorvezo.cazzu;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    TrackInfoErrorTask(Audio580553 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio580553 outer;
}
