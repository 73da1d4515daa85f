/*
 * Reads an asset track's tags off the main thread. doInBackground points a MediaMetadataRetriever
 * at the descriptor's byte range and builds a TrackInfo from it, then hands the retriever to
 * release and closes the descriptor on every path, so the caller gives up the descriptor.
 * onPostExecute passes the result, or null, to the listener on the main thread.
 */
package com.dorvezo.cazzu;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from the descriptor the screen opened, then closes it. The
 * listener gets null when the track can't be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final PlaylistInfoListener listener;

    public AssetInfoTask(PlaylistInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can point into the packaged file, so the offset and length keep
            // the read to this one track.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.getTrackInfoDidFinish(info);
    }
}
