package com.mivorio.dev331365.app406915;

import android.content.DialogInterface;

final class ClearFlagOnCancel implements DialogInterface.OnCancelListener
{
	private final Audio50365 activity;
	
	ClearFlagOnCancel(Audio50365 activity) {
		this.activity = activity;
	}
	
	public final void onCancel(DialogInterface dialog) {
		activity.trackInfoShowing = false;
	}
}
