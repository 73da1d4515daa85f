package com.dorvezo.cazzu;

final class Audio603604$18 implements Runnable {
	final AudioItem val$item;
	final Audio603604 this$0;

	Audio603604$18(Audio603604 audio603604, AudioItem audioItem) {
		this.this$0 = audio603604;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		// The fallback path has only the item's title and description. Artist, album, year and
		// Shoutcast are blanked so values from an earlier item don't show.
		this.this$0.removeDialog(3);
		Audio603604.resetTrackInfo(this.this$0);
		Audio603604.prepareTrackInfoDialog(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio603604.refreshTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
