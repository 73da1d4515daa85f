/*
 * Reads the player type from the default shared preferences, where it is kept as an enum name.
 */
package com.dorvezo.cazzu;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The player settings kept in the app's default shared preferences.
 */
public class PodcastPreferences {

    /**
     * The PlayerType named under "player_type", STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // A stored name that matches no PlayerType makes valueOf throw IllegalArgumentException;
        // only a missing key falls back to STREAM.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
