/*
 * Callback that fills the owner's track info fields from a finished lookup and opens dialog 2
 * after removing dialog 3. A null result leaves artist, album and year empty, while the title and
 * description always come from the item.
 */
package com.dorvezo.cazzu;

final class PlaylistTrackInfoHandler implements PlaylistInfoListener {

    PlaylistTrackInfoHandler(Audio580553 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void getTrackInfoDidFinish(TrackInfo info) {
        outer.removeDialog(3);
        // The reset runs first so that no field from an earlier track survives.
        outer.resetTrackInfoFields();
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.getArtist();
            outer.trackInfoAlbum = info.getAlbum();
            outer.trackInfoYear = info.getYear();
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audio580553 outer;
    final AudioItem item;
}
