/*
 * Finishes the save step of a cache switch for AudioCacheService. SAVED, CANCELLED and ERROR each
 * count only when their filename matches queuedSaveFile. Each forwards a matching service
 * broadcast, clears saving and queuedSaveFile, and then starts any load that setPendingLoad
 * deferred. setPendingLoad saves the current cache file before moving to another, so the new load
 * waits until that save ends, whether it succeeds or not.
 */
package com.mivorio.dev331365.app406915;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.mivorio.dev331365.app406915.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.FILENAME");
            // saveCache drops a request whose name equals queuedSaveFile, so clearing that field
            // below lets the same file be saved again.
            if ((fileName == null) || (!fileName.equals(this.service.queuedSaveFile))) return;

            this.service.broadcastSaved(fileName);
            this.service.saving = false;
            this.service.queuedSaveFile = "";

            // Example: pendingLoadFile "b.dat" leads to startLoad("b.dat"), which clears the
            // pending name itself. Clearing it after the call also covers the cases where
            // startLoad returns early, such as when loadingFile is already "b.dat".
            if ((this.service.pendingLoadFile != null) && (this.service.pendingLoadFile.length() > 0)) {
                this.service.startLoad(this.service.pendingLoadFile);
                this.service.pendingLoadFile = "";
            }

        }
        else if ("com.mivorio.dev331365.app406915.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
            String fileName = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.FILENAME");
            if ((fileName == null) || (!fileName.equals(this.service.queuedSaveFile))) return;

            // A cancelled save still releases the deferred load, so the switch to the new file
            // goes ahead.
            this.service.broadcastCancelled(fileName);
            this.service.saving = false;
            this.service.queuedSaveFile = "";

            if ((this.service.pendingLoadFile != null) && (this.service.pendingLoadFile.length() > 0)) {
                this.service.startLoad(this.service.pendingLoadFile);
                this.service.pendingLoadFile = "";
            }

        }
        else if ("com.mivorio.dev331365.app406915.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.FILENAME");
            if ((fileName == null) || (!fileName.equals(this.service.queuedSaveFile))) return;

            // A failed save also goes on to the deferred load, so the current cache file may not
            // have been written before it is replaced.
            this.service.broadcastError();
            this.service.saving = false;
            this.service.queuedSaveFile = "";

            if ((this.service.pendingLoadFile != null) && (this.service.pendingLoadFile.length() > 0)) {
                this.service.startLoad(this.service.pendingLoadFile);
                this.service.pendingLoadFile = "";
            }

        }
    }
}
