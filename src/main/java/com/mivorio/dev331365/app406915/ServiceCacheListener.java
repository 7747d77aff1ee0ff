package com.mivorio.dev331365.app406915;

// Passes the cache index's state changes on as AudioCacheService's STATUS_CHANGE broadcast.
final class ServiceCacheListener implements AudioCacheListener {
	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public final void onStatusChanged(String fromUri, CacheState state) {
		service.broadcastStatusChange(fromUri, state);
	}
}
