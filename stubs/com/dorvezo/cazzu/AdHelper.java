package com.dorvezo.cazzu;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this project. Its calls show no ads: the ad
 * area the screens hand in is left empty.
 */
public class AdHelper {

    /**
     * Empties the screen's ad area. A missing area (null) is ignored.
     */
    public static void loadAd(Context context, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    /**
     * Called when a screen comes back. There is no ad state to reset.
     */
    public static void reset() {
    }
}
