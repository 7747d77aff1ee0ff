/*
 * Reads the tags of a track at a URL with MediaMetadataRetriever and passes the SongInfo, or null
 * after any RuntimeException, to the listener in onPostExecute.
 */
package com.mivorio.dev331365.app406915;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track file at a URL. */
final class RemoteTrackInfoTask extends TrackInfoTask<String, SongInfo> {
	private final SongInfoListener listener;

	RemoteTrackInfoTask(SongInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected final SongInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The header map chooses the overload meant for network URLs, with no extra request
			// headers sent.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new SongInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected final void onPostExecute(SongInfo songInfo) {
		listener.onTrackInfoLoaded(songInfo);
	}
}
