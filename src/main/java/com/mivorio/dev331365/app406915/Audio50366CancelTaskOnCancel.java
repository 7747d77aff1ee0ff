/*
 * Stops a pending track-info lookup when its dialog is cancelled on an Audio50366 screen, then
 * clears the task reference, dismisses the info dialog and removes dialog 3.
 */
package com.mivorio.dev331365.app406915;

import android.content.DialogInterface;

final class Audio50366CancelTaskOnCancel implements DialogInterface.OnCancelListener {
	final Audio50366 audio;

	Audio50366CancelTaskOnCancel(Audio50366 audio) {
		this.audio = audio;
	}

	public final void onCancel(DialogInterface dialog) {
		// A cancel with no pending task does nothing; cancel(true) allows the running worker
		// thread to be interrupted.
		if (audio.trackInfoTask != null) {
			audio.trackInfoTask.cancel(true);
			audio.clearTrackInfoTask();
			audio.dismissTrackInfoDialog();
			audio.removeDialog(3);
		}
	}
}
