/*
 * Reads a packaged track's tags with MediaMetadataRetriever and hands the resulting SongInfo, or
 * null if the retriever threw a RuntimeException, to the listener in onPostExecute. Only the first
 * descriptor passed in is used.
 */
package com.mivorio.dev331365.app406915;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track in the app's assets, then closes its descriptor. */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, SongInfo> {
	private final SongInfoListener listener;

	AssetTrackInfoTask(SongInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected final SongInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset can sit inside the APK, so the bare descriptor covers the whole package;
			// the start offset and length mark out the track alone.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return new SongInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The descriptor is closed after release whether or not the read worked.
			try {
				retriever.release();
				files[0].close();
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
