/*
 * Answers two questions before network work: whether a connected network is present, read from the
 * system connectivity service, and whether the user's stored setting allows downloads. Both are
 * stateless static checks that only need a Context.
 */
package com.dorvezo.cazzu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.preference.PreferenceManager;

/**
 * Whether the device can reach the network, and whether the user lets the app keep downloads.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True while the device has a connected network.
     */
    public static boolean isAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline instead of
        // throwing.
        NetworkInfo network = (connectivity != null) ? connectivity.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * The "downloads_enabled" setting of the default preferences; downloads are on until the user
     * turns them off.
     */
    public static boolean areDownloadsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("downloads_enabled", true);
    }
}
