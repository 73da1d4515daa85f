package com.dorvezo.cazzu;

/**
 * Success opens the track info dialog. Failure only records the returned text for two error codes.
 */
final class TrackInfoResultHandler
        implements ShoutcastInfoListener {

    TrackInfoResultHandler(Audio580553 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo) {
        outer.showTrackInfoDialog(item, shoutcastinfo);
    }

    @Override
    public final void onInfoError(String s, int i) {
        // keep the returned text for error codes -3 and -1
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }

    final Audio580553 outer;
    final AudioItem item;
}
