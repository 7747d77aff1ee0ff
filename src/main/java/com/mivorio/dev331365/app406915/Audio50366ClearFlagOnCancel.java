package com.mivorio.dev331365.app406915;

import android.content.DialogInterface;

final class Audio50366ClearFlagOnCancel implements DialogInterface.OnCancelListener
{
	private final Audio50366 activity;
	
	Audio50366ClearFlagOnCancel(Audio50366 activity) {
		this.activity = activity;
	}
	
	/**
	 * Cancelling the track info dialog marks it as no longer showing.
	 */
	public final void onCancel(DialogInterface dialog) {
		activity.trackInfoShowing = false;
	}
}
