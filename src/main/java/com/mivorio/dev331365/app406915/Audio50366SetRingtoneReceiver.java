/*
 * Receives the ringtone service's success and error broadcasts, and takes no action for either, so
 * the held activity is never touched.
 */
package com.mivorio.dev331365.app406915;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50366SetRingtoneReceiver extends BroadcastReceiver {
	final Audio50366 activity;

	public Audio50366SetRingtoneReceiver(Audio50366 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action;

		action = intent.getAction();

		// Any other action falls through both checks and is ignored as well.
		if ("com.mivorio.dev331365.app406915.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do once the ringtone is set.
		} else if ("com.mivorio.dev331365.app406915.SetRingtoneService.ERROR".equals(action)) {
			// Errors are not reported here.
		}
	}
}
