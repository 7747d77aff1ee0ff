/*
 * Ignores the action and the extras, and asks the held activity to refresh its cache state on
 * every broadcast.
 */
package com.mivorio.dev331365.app406915;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50366AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio50366 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.refreshCacheState();
	}
}
