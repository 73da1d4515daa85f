package com.dorvezo.cazzu;

import android.widget.Toast;

final class Audio603604$19 implements Runnable {
	final Audio603604 this$0;

	Audio603604$19(Audio603604 audio603604) {
		this.this$0 = audio603604;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Dialog 3 is removed first. 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
