/*
 * Gives the app's display name from the manifest label, through its string resource when the label
 * has one and otherwise through the package manager.
 */
package com.dorvezo.cazzu;

import android.content.Context;

/**
 * The app's own name, for texts such as "listening to" when no track can be named.
 */
public class AppUtils {

    /**
     * The resource id of the application's label in the manifest, or 0 when the label is a plain
     * string.
     */
    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string of labelResId, or the manifest's label when labelResId is 0.
     */
    public static String getAppTitle(Context context, int labelResId) {
        if (labelResId != 0) {
            return context.getString(labelResId);
        }
        // loadLabel returns a CharSequence, which String.valueOf turns into a String.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
