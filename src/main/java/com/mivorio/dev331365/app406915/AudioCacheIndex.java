package com.mivorio.dev331365.app406915;

// The audio cache index as AudioCacheService and AudioCacheMap share it: for each remote track's URI,
// its cache state, download percent, cached flag, local file and saved playback position.
interface AudioCacheIndex {
	/**
	 * Whether the URI has an entry at all, whatever its state.
	 */
	boolean hasItem(String fromUri);

	CacheState getStatus(String fromUri);

	CacheItem getCacheItem(String fromUri);

	String getLocalPath(String fromUri);

	String getItemUrl(String fromUri);

	/**
	 * The cached flag: true when the track plays from its local file.
	 */
	boolean isDownloaded(String fromUri);

	void setLocalPath(String fromUri, String toPath);

	void setStatus(String fromUri, CacheState state);

	void setItemStatusPercent(String fromUri, int percent, CacheState state);

	void setCached(String fromUri, boolean cached);

	String generateLocalPath(String fromUri);

	String getCacheDirectory();

	void setDownloadPercent(String fromUri, int percent);

	/**
	 * The listener hears state changes of any track.
	 */
	void setListener(AudioCacheListener listener);

	void savePosition(String fromUri, int position);
}
