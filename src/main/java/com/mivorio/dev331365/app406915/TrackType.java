package com.mivorio.dev331365.app406915;

// The values of the *_track_types arrays: a file in the assets, a file at a URL, a live stream,
// or a station playlist (.pls/.m3u) at a URL whose entries are live streams.
enum TrackType {
	ASSET,
	REMOTE,
	STREAM,
	PLAYLIST;

	boolean isLiveStream() {
		return this == STREAM;
	}
}
