/*
 * Cancel listener for a track info load that is still running. It cancels the task and clears the
 * activity's task reference, info dialog and dialog 3. With no task it does nothing.
 */
package com.mivorio.dev331365.app406915;

import android.content.DialogInterface;

final class Audio50365CancelTaskOnCancel implements DialogInterface.OnCancelListener
{
	private final Audio50365 activity;
	
	Audio50365CancelTaskOnCancel(Audio50365 activity) {
		this.activity = activity;
	}
	
	public final void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.clearTrackInfoTask();
			activity.dismissTrackInfoDialog();
			activity.removeDialog(3);
		}
	}
}
