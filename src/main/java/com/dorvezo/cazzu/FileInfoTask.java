/*
 * Reads one track's metadata on a background thread with MediaMetadataRetriever and hands the
 * TrackInfo, or null, to the listener on the main thread.
 */
package com.dorvezo.cazzu;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track on the device (a path) or on a server (a URL). The listener gets null
 * when the track can't be read.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final PlaylistInfoListener listener;

    public FileInfoTask(PlaylistInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL needs the form that takes request headers.
            if (paths[0].contains("://")) {
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs whether reading succeeded or threw.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.getTrackInfoDidFinish(info);
    }
}
