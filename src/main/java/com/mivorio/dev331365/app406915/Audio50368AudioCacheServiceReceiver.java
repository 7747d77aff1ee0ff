/*
 * Forwards every broadcast, whatever its action, to the owner's updateCacheState; owner must be
 * assigned before the receiver is registered.
 */
package com.mivorio.dev331365.app406915;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50368AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio50368 owner;

    @Override
    public void onReceive(Context context, Intent intent) {
        owner.updateCacheState();
    }
}
