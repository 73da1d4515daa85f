/*
 * Callers implement this one method to receive the TrackInfo from a lookup; the interface holds no
 * state.
 */
package com.dorvezo.cazzu;

/**
 * Gets the result of a tag lookup (FileInfoTask, AssetInfoTask) on the main thread: null when the
 * track could not be read.
 */
public interface PlaylistInfoListener {
    void getTrackInfoDidFinish(TrackInfo info);
}
