/*
 * Turns a millisecond count into the clock text shown for playback position and length.
 */
package com.dorvezo.cazzu;

import java.util.Locale;

/**
 * Formats the playback times the screens show.
 */
public class TimeFormatter {

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on. For example, 65000 gives "1:05" and
     * 3723000 gives "1:02:03". Negative values count as 0.
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // Wrapping at 60 matters only when hours are shown; below an hour, seconds / 60 is already
        // under 60.
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
