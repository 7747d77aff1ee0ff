/*
 * Stops a pending track-info lookup when its wait dialog is cancelled on an Audio50367 screen,
 * clearing the task, the pending item and dialog 3.
 */
package com.mivorio.dev331365.app406915;

import android.content.DialogInterface;

final class Audio50367CancelTaskOnCancel implements DialogInterface.OnCancelListener {
	final Audio50367 audio;

	Audio50367CancelTaskOnCancel(Audio50367 audio) {
		this.audio = audio;
	}

	public final void onCancel(DialogInterface dialog) {
		// A cancel with no pending task does nothing.
		if (audio.trackInfoTask != null) {
			audio.trackInfoTask.cancel(true);
			audio.clearTrackInfoTask();
			audio.clearPendingItem();
			audio.removeDialog(3);
		}
	}
}
