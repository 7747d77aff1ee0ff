/*
 * Matches each received broadcast's action against the ringtone-set and error actions of
 * SetRingtoneService; both branches are empty, and any other action falls through, so onReceive
 * returns without side effects.
 */
package com.mivorio.dev331365.app406915;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50367SetRingtoneReceiver extends BroadcastReceiver {

    final Audio50367 audioService;

    public Audio50367SetRingtoneReceiver (Audio50367 paramAudioService) {
        this.audioService = paramAudioService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // No feedback is shown for these broadcasts
        if ("com.mivorio.dev331365.app406915.SetRingtoneService.RINGTONE_SET".equals(action)) {

        } else if ("com.mivorio.dev331365.app406915.SetRingtoneService.ERROR".equals(action)) {

        }
    }
}
