package com.mivorio.dev331365.app406915;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio50367 audio;

	TrackInfoErrorRunnable(Audio50367 audio) {
		this.audio = audio;
	}

	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
