/*
 * Closes dialog 3 and shows the long "unable to get track info" toast. StreamTrackInfoCallback
 * also runs it directly, on the calling thread.
 */
package com.mivorio.dev331365.app406915;

import android.widget.Toast;

final class Radio77560UnableToGetTrackInfoToast implements Runnable {
	final Radio77560 radio;

	Radio77560UnableToGetTrackInfoToast(Radio77560 radio) {
		this.radio = radio;
	}

	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
