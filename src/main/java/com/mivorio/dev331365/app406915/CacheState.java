package com.mivorio.dev331365.app406915;

// The state of a track in the audio cache: its download, then its playback.
enum CacheState {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
