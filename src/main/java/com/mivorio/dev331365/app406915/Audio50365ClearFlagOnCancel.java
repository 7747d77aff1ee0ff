/*
 * Cancel listener that resets the activity's trackInfoShowing flag when a dialog is cancelled
 * rather than closed with a button.
 */
package com.mivorio.dev331365.app406915;

import android.content.DialogInterface;

final class Audio50365ClearFlagOnCancel implements DialogInterface.OnCancelListener
{
	private final Audio50365 activity;
	
	Audio50365ClearFlagOnCancel(Audio50365 activity) {
		this.activity = activity;
	}
	
	public final void onCancel(DialogInterface dialog) {
		activity.trackInfoShowing = false;
	}
}
