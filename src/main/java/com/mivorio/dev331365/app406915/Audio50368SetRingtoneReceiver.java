/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for an Audio50368 owner. It
 * tells the two actions apart but takes no action on either.
 */
package com.mivorio.dev331365.app406915;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50368SetRingtoneReceiver extends BroadcastReceiver {

    /**
     * Held for use in onReceive, which does not use it at present.
     */
    final Audio50368 owner;

    public Audio50368SetRingtoneReceiver(final Audio50368 owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();

        if ("com.mivorio.dev331365.app406915.SetRingtoneService.RINGTONE_SET".equals(action)) {

        } else if ("com.mivorio.dev331365.app406915.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
