/*
 * Runnable for a failed info lookup that removes dialog 3 and shows a long toast. trackInfoShowing
 * and the task are left unchanged.
 */
package com.mivorio.dev331365.app406915;

import android.widget.Toast;

final class Audio50366UnableToGetTrackInfoToast implements Runnable
{
	private final Audio50366 activity;
	
	Audio50366UnableToGetTrackInfoToast(Audio50366 activity) {
		this.activity = activity;
	}
	
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
