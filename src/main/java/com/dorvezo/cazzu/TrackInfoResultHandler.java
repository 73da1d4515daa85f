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
        // keep the stream's address for a page without stats or an HTTP error
        if (errorCode == AudioInfoTask.ERROR_HTTP || errorCode == AudioInfoTask.ERROR_NO_STATS) {
            outer.lastBadHtml = url;
        }
    }

    final Audio580553 outer;
    final AudioItem item;
}
