/*
 * Base type for background track info lookups, plus a helper that releases a
 * MediaMetadataRetriever without letting a checked exception escape.
 */
package com.dorvezo.cazzu;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup run in the background. The screens keep the running one in a field so that
 * closing the progress dialog can cancel it; a cancelled lookup reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Its release() declares an IOException since Android 10. */
    static void release(MediaMetadataRetriever retriever) {
        // Callers can release on any path without a throws clause; a failed release is only
        // printed.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
