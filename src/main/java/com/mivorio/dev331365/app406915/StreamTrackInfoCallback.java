/*
 * Runs on the UI thread. It clears the screen's pending lookup, then either hands off to the
 * unable-to-get toast or fills the screen's track info fields and shows dialog 2.
 */
package com.mivorio.dev331365.app406915;

// Shows a station's live details in the track info dialog; a station that gives none is reported as such.
final class StreamTrackInfoCallback implements StreamInfoListener {
	final Radio77560 radio;
	final AudioItem item;

	StreamTrackInfoCallback(Radio77560 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	public final void onStreamInfoLoaded(StreamInfo streamInfo) {
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		// Compared by identity with the shared empty instance, so only that exact object counts as
		// "no details".
		if (streamInfo == StreamInfo.empty()) {
			new Radio77560UnableToGetTrackInfoToast(radio).run();
			return;
		}
		radio.removeDialog(3);
		String newLine = System.getProperty("line.separator");
		radio.trackInfoTitle = item.getTitle();
		// A non-empty song title goes under the station name after a blank line, e.g. "Station",
		// an empty line, then "Song".
		if (streamInfo.getSongTitle().length() > 0) {
			radio.trackInfoTitle += newLine + newLine + streamInfo.getSongTitle();
		}
		// Any non-zero status reads as online; zero reads as offline.
		String status = radio.getString(streamInfo.getStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
		radio.trackInfoShoutcast = status + newLine
				+ radio.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + newLine
				+ radio.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + newLine
				+ radio.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + newLine
				+ radio.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
		// The tag fields are set empty because a live station has none.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
