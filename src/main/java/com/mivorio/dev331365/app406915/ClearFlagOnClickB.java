package com.mivorio.dev331365.app406915;

import android.content.DialogInterface;

final class ClearFlagOnClickB implements DialogInterface.OnClickListener
{
	private final Audio50366 activity;
	
	ClearFlagOnClickB(Audio50366 activity) {
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		activity.trackInfoShowing = false;
	}
}
