package com.dorvezo.cazzu;

final class Audio603604$17 implements PlaylistInfoListener {
	final Audio603604 this$0;
	final AudioItem val$item;

	Audio603604$17(Audio603604 audio603604, AudioItem audioItem) {
		this.this$0 = audio603604;
		this.val$item = audioItem;
	}

	@Override
	public final void onPlaylistInfoReceived(PlaylistInfo playlistInfo) {
		// Clear dialog 3 and reset old values before filling the fields. refreshTrackInfoViews and
		// showDialog(2) read them afterwards.
		this.this$0.removeDialog(3);
		Audio603604.resetTrackInfo(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (playlistInfo != null) {
			this.this$0.trackInfoArtist = playlistInfo.artist;
			this.this$0.trackInfoAlbum = playlistInfo.album;
			this.this$0.trackInfoYear = playlistInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always blank on this path.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio603604.refreshTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio603604.prepareTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
	}
}
