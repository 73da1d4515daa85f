/*
 * Wraps a MediaPlayer with a seekable flag that is fixed at construction. Callers ask
 * isActionSupported before calling seekTo, and seekTo passes the position straight to the player.
 */
package com.dorvezo.cazzu;

import android.media.MediaPlayer;

/**
 * The controls of a prepared player. A live stream cannot be sought.
 */
public class PlayerControls {

    public enum Action { SEEK_TO }

    private final MediaPlayer player;
    private final boolean seekable;

    PlayerControls(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    public boolean isActionSupported(Action action) {
        return action == Action.SEEK_TO && seekable;
    }

    public void seekTo(int positionMillis) {
        player.seekTo(positionMillis);
    }
}
