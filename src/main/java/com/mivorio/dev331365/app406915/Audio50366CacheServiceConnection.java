package com.mivorio.dev331365.app406915;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio50366CacheServiceConnection implements ServiceConnection
{
	private final Audio50366 activity;
	
	Audio50366CacheServiceConnection(Audio50366 activity) {
		this.activity = activity;
	}
	
	/**
	 * Binds the cache service and queues loading of this activity's cache file.
	 */
	public final void onServiceConnected(ComponentName name, IBinder service) {
		AudioCacheService cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheService = cacheService;
		activity.cacheServiceBound = true;
		activity.cacheService.setPendingLoad("Audio50366_cache.dat");
	}

	public final void onServiceDisconnected(ComponentName name) {
		activity.cacheServiceBound = false;
		// Drops the service reference as well as the flag, unlike the audio connection.
		activity.clearCacheService();
	}
}
