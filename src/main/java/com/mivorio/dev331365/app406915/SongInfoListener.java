package com.mivorio.dev331365.app406915;

interface SongInfoListener {

	/** Called on the UI thread with the track's tags, or null when they could not be read. */
	void onTrackInfoLoaded(SongInfo songInfo);

}
