/*
 * Receives ringtone-service broadcasts for the radio screen passed in at construction and matches
 * the ringtone-set and error actions, neither of which does any work in this receiver.
 */
package com.mivorio.dev331365.app406915;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio77560SetRingtoneReceiver extends BroadcastReceiver
{
	final Radio77560 radio;
	
	public Radio77560SetRingtoneReceiver(Radio77560 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.mivorio.dev331365.app406915.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.mivorio.dev331365.app406915.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
