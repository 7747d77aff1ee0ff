/*
 * Forwards every broadcast, whatever its action, to audioService.updateCacheState; audioService
 * must be assigned before one arrives.
 */
package com.mivorio.dev331365.app406915;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50367AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio50367 audioService;

    @Override
    public void onReceive(Context context, Intent intent) {

        audioService.updateCacheState();
    }
}
