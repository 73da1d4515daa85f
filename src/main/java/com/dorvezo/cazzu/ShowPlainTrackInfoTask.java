/*
 * Runnable that shows dialog 2 with only the item's title and description, the other fields blank,
 * after removing dialog 3.
 */
package com.dorvezo.cazzu;

final class ShowPlainTrackInfoTask implements Runnable {

    ShowPlainTrackInfoTask(Audio580553 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfoFields();
        // Called before the fields are filled, unlike the listener handler, which prepares the
        // dialog after refreshing the views.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio580553 outer;
    final AudioItem item;
}
