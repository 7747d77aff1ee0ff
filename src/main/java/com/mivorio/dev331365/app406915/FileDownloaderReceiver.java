/*
 * Turns FileDownloader progress and outcome broadcasts into item state on the service's cache and
 * sends them on under the service's own actions. Every branch drops a URI that is null, empty or
 * unknown to the cache. Progress sets the percent with DOWNLOADING status. Completion marks the
 * item cached and DOWNLOADED. Cancel and error set the matching status, and error also forwards
 * the message when one is present.
 */
package com.mivorio.dev331365.app406915;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.mivorio.dev331365.app406915.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.FROM_URI");
            // An item absent from the cache has no entry to update, so its progress is neither
            // recorded nor rebroadcast.
            if ((fromUri == null) || (fromUri.length() <= 0) || (!this.service.cache.hasItem(fromUri))) return;

            String toPath = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.TO_PATH");

            // A missing PERCENT extra reads as 0.
            this.service.cache.setItemStatusPercent(fromUri, intent.getIntExtra("com.mivorio.dev331365.app406915.extra.PERCENT", 0), CacheState.DOWNLOADING);
            this.service.broadcastDownloading(fromUri, toPath);
        }

        // This is a separate if rather than else-if, but the action equals at most one of the
        // strings, so at most one branch runs.
        if ("com.mivorio.dev331365.app406915.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.FROM_URI");
            if ((fromUri == null) || (fromUri.length() <= 0) || (!this.service.cache.hasItem(fromUri))) return;

            String toPath = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.TO_PATH");

            // Set the cached flag before the DOWNLOADED status. The autoplay flag that
            // startDownload gave the downloader comes back here and is forwarded unchanged.
            this.service.cache.setCached(fromUri, true);
            this.service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev331365.app406915.extra.AUTOPLAY", false);
            this.service.broadcastDownloaded(fromUri, toPath, autoplay);
        }
        else if ("com.mivorio.dev331365.app406915.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.FROM_URI");
            if ((fromUri == null) || (fromUri.length() <= 0) || (!this.service.cache.hasItem(fromUri))) return;

            // A cancelled download only changes the item status; no service broadcast is sent.
            this.service.cache.setStatus(fromUri, CacheState.CANCELLED);
        }
        else if ("com.mivorio.dev331365.app406915.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.FROM_URI");
            if ((fromUri == null) || (fromUri.length() <= 0) || (!this.service.cache.hasItem(fromUri))) return;

            this.service.cache.setStatus(fromUri, CacheState.ERROR);
            // A null or empty message sends ERROR with an empty FILE extra. Otherwise the message
            // itself goes in FILE; for example, "timeout" gives FILE="timeout" and no URI.
            String errorMessage = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.ERROR_MESSAGE");
            if ((errorMessage == null) || (errorMessage.length() <= 0)) {
                this.service.broadcastError();
            } else
                this.service.broadcastErrorFile(errorMessage);
        }
    }
}
