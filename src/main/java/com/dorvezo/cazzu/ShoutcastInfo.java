/*
 * Turns the stats line a Shoutcast server's /7.html page returns into listener counts, a bitrate
 * and a description, and keeps one shared EMPTY instance. parse() finds the body, splits its text
 * into at most seven fields, reads the first six as ints and keeps the rest as the description. A
 * missing body, a short line or a bad number gives null, never a partly filled object.
 */
package com.dorvezo.cazzu;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Shoutcast server's stats as its /7.html page gives them: one comma-separated line in the body,
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * The screens compare with the empty() instance by identity to show a stream without stats.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    /**
     * Reluctant and DOTALL, so the text up to the first closing tag is taken, even across line
     * breaks.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    int currentListeners;
    int onlineStatus;
    int peakListeners;
    int maxListeners;
    /**
     * Holds the fifth field, which is uniquelisteners in the stats line order.
     */
    int totalListeners;
    int bitrate;
    private String description = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song title, or the stream's name when the server has none. */
    public String getDescription() {
        return description;
    }

    /**
     * Null when the page holds no stats line. The song title is the last field, so it may hold
     * commas.
     */
    static ShoutcastInfo parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        // Only the whole text is trimmed, not each field, so "5, 1,..." fails parseInt. Example:
        // "5,1,9,100,7,128,Evening News" gives six numbers and "Evening News", while "Busy" gives
        // one field and so null.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0]);
            info.onlineStatus = Integer.parseInt(fields[1]);
            info.peakListeners = Integer.parseInt(fields[2]);
            info.maxListeners = Integer.parseInt(fields[3]);
            info.totalListeners = Integer.parseInt(fields[4]);
            info.bitrate = Integer.parseInt(fields[5]);
        } catch (NumberFormatException e) {
            return null;
        }
        info.description = fields[6];
        return info;
    }
}
