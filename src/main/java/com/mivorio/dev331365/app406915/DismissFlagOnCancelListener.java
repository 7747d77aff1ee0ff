/*
 * Clears the Audio50367 infoDialogShown flag when the info dialog is cancelled, so the screen no
 * longer treats it as open.
 */
package com.mivorio.dev331365.app406915;

import android.content.DialogInterface;

final class DismissFlagOnCancelListener implements DialogInterface.OnCancelListener {
	final Audio50367 audio;

	DismissFlagOnCancelListener(Audio50367 audio) {
		this.audio = audio;
	}

	public final void onCancel(DialogInterface dialog) {
		audio.infoDialogShown = false;
	}
}
