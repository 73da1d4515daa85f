package com.dorvezo.cazzu;

/**
 * Success opens the track info dialog. Failure only records the stream's address for two error codes.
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
    public final void onInfoError(String url, int errorCode) {
        // keep the stream's address for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = url;
        }
    }

    final Audio580553 outer;
    final AudioItem item;
}
