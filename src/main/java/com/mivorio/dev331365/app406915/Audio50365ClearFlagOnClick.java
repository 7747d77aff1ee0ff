/*
 * Click listener that resets the activity's trackInfoShowing flag for any button, because the
 * which argument is ignored.
 */
package com.mivorio.dev331365.app406915;

import android.content.DialogInterface;

final class Audio50365ClearFlagOnClick implements DialogInterface.OnClickListener
{
	private final Audio50365 activity;
	
	Audio50365ClearFlagOnClick(Audio50365 activity) {
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		activity.trackInfoShowing = false;
	}
}
