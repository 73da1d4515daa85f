package com.dorvezo.cazzu;

final class Audio603604$16 implements AudioInfoTask.ResultListener {
	final Audio603604 this$0;
	final AudioItem val$item;

	Audio603604$16(Audio603604 audio603604, AudioItem audioItem) {
		this.this$0 = audio603604;
		this.val$item = audioItem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		this.this$0.showTrackInfo(this.val$item, info);
	}

	@Override
	public final void onInfoError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML. All other codes are ignored.
		if ((errorCode == -3) || (errorCode == -1))
			this.this$0.lastBadHtml = html;
	}
}
