package com.mivorio.dev331365.app406915;

import android.content.DialogInterface;

final class Audio50366ClearFlagOnClick implements DialogInterface.OnClickListener
{
	private final Audio50366 activity;
	
	Audio50366ClearFlagOnClick(Audio50366 activity) {
		this.activity = activity;
	}
	
	/**
	 * Any button closes the track info dialog and clears its showing flag.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		activity.trackInfoShowing = false;
	}
}
