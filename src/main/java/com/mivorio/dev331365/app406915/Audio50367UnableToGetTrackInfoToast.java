/*
 * Removes the Audio50367 wait dialog (id 3) and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev331365.app406915;

import android.widget.Toast;

final class Audio50367UnableToGetTrackInfoToast implements Runnable {
	final Audio50367 audio;

	Audio50367UnableToGetTrackInfoToast(Audio50367 audio) {
		this.audio = audio;
	}

	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
