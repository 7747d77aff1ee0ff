package com.mivorio.dev331365.app406915;

// Told by the audio cache index when a track's cache state changes.
interface AudioCacheListener {
	void onStatusChanged(String fromUri, CacheState state);
}
