/*
 * Broadcast receiver that, on any broadcast it receives, asks the shared radio screen to prepare
 * its playlist.
 */
package com.mivorio.dev331365.app406915;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio77560AudioCacheServiceReceiver extends BroadcastReceiver
{
	Radio77560 radio;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		radio.readyPlaylist();
	}
}
