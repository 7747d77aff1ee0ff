/*
 * Keeps the cache service's item records consistent with an Audio50366 playlist and the playback
 * service, off the UI thread. Each playlist item that has a cache record gets its cached flag
 * checked, is started downloading if queued, or is stopped if marked active while not current. The
 * current item then gets STREAMING, PLAYING or PAUSED. The Boolean result tells onPostExecute
 * whether to refresh the list. Set audio before execute().
 */
package com.mivorio.dev331365.app406915;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean> {
	Audio50366 audio;

	protected final Boolean doInBackground(Object[] params) {
		boolean cacheListChanged = false;
		if (audio.playlist != null && audio.cacheService != null) {
			// Both flags come from the same storage check.
			boolean purgeOnItemEnd = DeviceState.isStorageReady();
			boolean queuedCacheEnabled = DeviceState.isStorageReady();
			if (audio.audioService != null) {
				// When the service plays a different playlist, AudioItem.empty() stands in as the
				// current item, so no entry is treated as current.
				boolean isItemInPlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
				AudioItem currentAudioItem = isItemInPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
				int i = 0;
				// The loop stops as soon as the task is cancelled; updates already applied remain.
				for (int playlistCount = audio.playlist.size(); i < playlistCount && !isCancelled(); i++) {
					AudioItem audioItem = audio.playlist.getItem(i);
					if (audioItem != null) {
						String itemKey = audioItem.getUri();
						boolean isCurrentAudioItem = audioItem.isSameItem(currentAudioItem);
						if (audio.cacheService.hasItem(itemKey)) {
							CacheItem cacheItem = audio.cacheService.getCacheItem(itemKey);
							// Clears the cached flag unless storage is ready and the screen
							// confirms the item is cached.
							if (cacheItem.isCached() && !(purgeOnItemEnd && audio.isCached(itemKey))) {
								audio.cacheService.setCached(itemKey, false);
								cacheListChanged = true;
							}
							CacheState cacheState = cacheItem.getState();
							// A QUEUED entry starts downloading only when it is cacheable and not
							// an asset.
							if (queuedCacheEnabled && cacheState == CacheState.QUEUED) {
								if (audioItem.isCacheable() && !audioItem.isAsset()) {
									audio.cacheService.startDownload(audioItem.getUri(), false, false);
								}
							} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isItemInPlaylist || !isCurrentAudioItem)) {
								audio.cacheService.setStatus(itemKey, CacheState.STOPPED);
								cacheListChanged = true;
							}
						}
						// This check sits outside the hasItem branch, so the current item's status
						// is set even without a cache record.
						if (isItemInPlaylist && isCurrentAudioItem) {
							// Example: current item streaming gives STREAMING, playing locally
							// gives PLAYING, paused gives PAUSED, and stopped changes nothing.
							if (audio.audioService.isPlaying()) {
								if (audio.audioService.isStreaming()) {
									audio.cacheService.setStatus(itemKey, CacheState.STREAMING);
									cacheListChanged = true;
								} else {
									audio.cacheService.setStatus(itemKey, CacheState.PLAYING);
									cacheListChanged = true;
								}
							} else if (audio.audioService.isPaused()) {
								audio.cacheService.setStatus(itemKey, CacheState.PAUSED);
								cacheListChanged = true;
							}
						}
					}
				}
			} else {
				// With no playback service only the cached flags are corrected; statuses are not
				// touched.
				int i = 0;
				for (int playlistCount = audio.playlist.size(); i < playlistCount && !isCancelled(); i++) {
					AudioItem audioItem = audio.playlist.getItem(i);
					if (audioItem != null) {
						String itemKey = audioItem.getUri();
						if (audio.cacheService.hasItem(itemKey)) {
							CacheItem cacheItem = audio.cacheService.getCacheItem(itemKey);
							if (cacheItem.isCached() && !(purgeOnItemEnd && audio.isCached(itemKey))) {
								audio.cacheService.setCached(itemKey, false);
								cacheListChanged = true;
							}
						}
					}
				}
			}
		}
		return cacheListChanged;
	}

	protected final void onPostExecute(Boolean result) {
		// Nothing is refreshed after a cancel or when no record changed.
		if (!isCancelled() && result) {
			BaseAdapter listAdapter = (BaseAdapter) audio.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	protected final void onCancelled() {
	}
}
