package com.mivorio.dev331365.app406915;

import java.io.Serializable;

// One track of the audio cache index; AudioCacheMap sets its fields.
final class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final CacheItem EMPTY = new CacheItem();
	CacheState state = CacheState.NONE;
	boolean cached;
	int percent;
	String localPath = "";
	int position;

	static CacheItem empty() {
		return EMPTY;
	}

	boolean isCached() {
		return cached;
	}

	CacheState getState() {
		return state;
	}
}
