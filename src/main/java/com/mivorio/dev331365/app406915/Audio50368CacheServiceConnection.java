/*
 * Keeps the cache service reference for an Audio50368 screen while bound and asks it to load this
 * screen's cache file. Disconnect clears both the flag and the reference.
 */
package com.mivorio.dev331365.app406915;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio50368CacheServiceConnection implements ServiceConnection {
	final Audio50368 audio;

	Audio50368CacheServiceConnection(Audio50368 audio) {
		this.audio = audio;
	}

	public final void onServiceConnected(ComponentName name, IBinder service) {
		audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.cacheServiceBound = true;
		// The file name is per screen, so this screen's cache data stays apart from Audio50367's.
		audio.cacheService.setPendingLoad("Audio50368_cache.dat");
	}

	public final void onServiceDisconnected(ComponentName name) {
		audio.cacheServiceBound = false;
		audio.clearCacheService();
	}
}
