/*
 * Clears the Audio50367 infoDialogShown flag when any dialog button is clicked, whichever button
 * it is.
 */
package com.mivorio.dev331365.app406915;

import android.content.DialogInterface;

final class DismissFlagOnClickListener implements DialogInterface.OnClickListener {
	final Audio50367 audio;

	DismissFlagOnClickListener(Audio50367 audio) {
		this.audio = audio;
	}

	public final void onClick(DialogInterface dialog, int which) {
		audio.infoDialogShown = false;
	}
}
