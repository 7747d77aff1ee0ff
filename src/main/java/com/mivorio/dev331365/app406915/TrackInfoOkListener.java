/*
 * Clears the radio's showingTrackInfo flag when any button of the dialog this listener is set on
 * is clicked.
 */
package com.mivorio.dev331365.app406915;

import android.content.DialogInterface;

final class TrackInfoOkListener implements DialogInterface.OnClickListener {
	final Radio77560 radio;

	TrackInfoOkListener(Radio77560 radio) {
		this.radio = radio;
	}

	public final void onClick(DialogInterface dialog, int which) {
		radio.showingTrackInfo = false;
	}
}
