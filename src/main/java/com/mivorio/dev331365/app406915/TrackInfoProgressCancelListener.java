package com.mivorio.dev331365.app406915;

import android.content.DialogInterface;

// Cancelling "getting track info" stops the lookup; its callback then never comes.
final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
	final Radio77560 radio;

	TrackInfoProgressCancelListener(Radio77560 radio) {
		this.radio = radio;
	}

	public final void onCancel(DialogInterface dialog) {
		if (radio.trackInfoTask != null) {
			radio.trackInfoTask.cancel(true);
			radio.trackInfoTask = null;
			radio.pendingTrackItem = null;
			radio.removeDialog(3);
		}
	}
}
