package com.mivorio.dev331365.app406915;

// Once a track's cached file is deleted: the track is no longer cached, and AudioCacheService says so.
final class DeleteCallback {
	private final AudioCacheService service;
	private final String fromUri;
	private final String toPath;

	DeleteCallback(AudioCacheService service, String fromUri, String toPath) {
		this.service = service;
		this.fromUri = fromUri;
		this.toPath = toPath;
	}

	final void onDeleted() {
		service.setCached(fromUri, false);
		service.setStatus(fromUri, CacheState.READY);
		service.broadcastDeleted(fromUri, toPath);
	}
}
