/*
 * Clears the radio's showingTrackInfo flag when the dialog this listener is set on is cancelled,
 * for example with Back.
 */
package com.mivorio.dev331365.app406915;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Radio77560 radio;

	TrackInfoCancelListener(Radio77560 radio) {
		this.radio = radio;
	}

	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
