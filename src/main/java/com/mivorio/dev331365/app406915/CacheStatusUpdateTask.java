/*
 * Background pass that reconciles the cache service's per-item records with the activity's
 * playlist and player. It clears cached flags whose files are gone and starts downloads for queued
 * items. It sets stale playing or streaming records to stopped and gives the current item its
 * playing, streaming or paused state. doInBackground returns whether any record changed, and
 * onPostExecute refreshes the list adapter only in that case and only if the task was not
 * cancelled. The activity field must be set before execute, because it is read without a null
 * check.
 */
package com.mivorio.dev331365.app406915;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStatusUpdateTask extends AsyncTask<Object, Object, Object>
{
	Audio50365 activity;
	
	/**
	 * With no playlist or no cache service, the result is false and nothing is touched. Both loops
	 * check isCancelled before each item, so cancelling stops the pass between items.
	 */
	protected final Object doInBackground(Object[] args) {
		boolean changed = false;
		if (activity.playlist != null && activity.cacheService != null) {
			boolean isCachingEnabled = DeviceState.isStorageReady();
			boolean isAutoCacheEnabled = DeviceState.isStorageReady();
			if (activity.audioService != null) {
				boolean playlistIsSelected = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When this playlist is not the service's, nowPlaying does not matter: the
				// branches that use it test playlistIsSelected first.
				AudioItem currentAudioItem = playlistIsSelected ? activity.audioService.getCurrentItem() : AudioItem.empty();
				String itemUri;
				CacheState cacheState;
				for (int count = activity.playlist.size(), i = 0; i < count && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						itemUri = item.getUri();
						boolean nowPlaying = item.isSameItem(currentAudioItem);
						if (activity.cacheService.hasItem(itemUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
							if (cacheItem.isCached()) {
								// A record marked cached is reset when storage is not ready or its
								// file no longer exists.
								if (!isCachingEnabled || !activity.cacheFileExists(itemUri)) {
									activity.cacheService.setCached(itemUri, false);
									changed = true;
								}
							}
							cacheState = cacheItem.getState();
							// Only queued items that are cacheable and are not assets start a
							// download, and starting one does not set changed.
							if (isAutoCacheEnabled && cacheState == CacheState.QUEUED) {
								if (item.isCacheable() && !item.isAsset()) {
									activity.cacheService.startDownload(item.getUri(), false, false);
								}								
							} else {
								if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
									// Example: an entry still marked PLAYING that is not the
									// current item becomes STOPPED.
									if (!playlistIsSelected || !nowPlaying) {
										activity.cacheService.setStatus(itemUri, CacheState.STOPPED);
										changed = true;
									}
								}
							}
						}
						// This block runs even when the cache service has no record for the item.
						// A current item that is neither playing nor paused is left unchanged.
						if (playlistIsSelected && nowPlaying) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(itemUri, CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(itemUri, CacheState.PLAYING);
								}
								changed = true;
							} else {
								if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(itemUri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
			} else {
				// Without a player service, only the cached-file check runs and playback states
				// are not touched.
				String itemUri = null;
				for (int count = activity.playlist.size(), i = 0; i < count && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						itemUri = item.getUri();
						if (activity.cacheService.hasItem(itemUri)) {
							if (activity.cacheService.getCacheItem(itemUri).isCached() && (!isCachingEnabled || !activity.cacheFileExists(itemUri))) {
								activity.cacheService.setCached(itemUri, false);
								changed = true;
							}
						}
					}
				}
			}
		}
		return changed;
	}
	
	protected final void onPostExecute(Object result) {
		// The cast matches the Boolean that doInBackground returns on every path.
		Boolean updateRequired = (Boolean) result;
		if (!isCancelled()) {
			if (updateRequired) {
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	protected final void onCancelled() {
	}
}
