/*
 * Applies the results of a background cache load to the shared state of the owning
 * AudioCacheService. A LOADED, CANCELLED or ERROR broadcast counts only when its filename matches
 * the service's loadingFile, so a result from an earlier request cannot overwrite the cache. A
 * successful load replaces the cache map and forwards LOADED. Any matched outcome clears loading
 * and loadingFile, so a later startLoad for the same name is not skipped.
 */
package com.mivorio.dev331365.app406915;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.mivorio.dev331365.app406915.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.FILENAME");
            // startLoad sets loadingFile before it starts the loader, so a mismatch means this
            // result is not for the load in progress.
            if ((fileName != null) && (fileName.equals(this.service.loadingFile)))
            {
                // Record which file the cache now comes from; onDestroy and setPendingLoad use
                // cacheFileName as the save target.
                this.service.cacheFileName = fileName;
                this.service.cache = ((AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev331365.app406915.extra.AUDIO_CACHE"));

                // Clear the pending name here so the saver receiver does not start this same load
                // again later.
                if (fileName.equals(this.service.pendingLoadFile)) {
                    this.service.pendingLoadFile = "";
                }
                // Attach a service listener to the newly received map, as onCreate did for the map
                // it replaces.
                this.service.cache.setListener(new ServiceCacheListener(this.service));

                this.service.broadcastLoaded(fileName);
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        }
        else if ("com.mivorio.dev331365.app406915.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.FILENAME");
            // A cancelled load leaves the current cache and pendingLoadFile untouched and only
            // clears the loading flags.
            if ((fileName == null) || (!fileName.equals(this.service.loadingFile))) return;this.service.broadcastCancelled(fileName);
            this.service.loading = false;
            this.service.loadingFile = "";
        }
        else if ("com.mivorio.dev331365.app406915.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.FILENAME");
            if ((fileName == null) || (!fileName.equals(this.service.loadingFile))) return;this.service.broadcastError();
            this.service.loading = false;
            this.service.loadingFile = "";
        }
    }
}
