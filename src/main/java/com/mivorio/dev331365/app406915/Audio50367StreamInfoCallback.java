/*
 * Turns a stream-info result into the Audio50367 track-info dialog. It builds a title and a
 * multi-line stream summary, or falls back to the item's title alone, then removes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev331365.app406915;

final class Audio50367StreamInfoCallback implements StreamInfoListener {
	final Audio50367 audio;
	final AudioItem item;

	Audio50367StreamInfoCallback(Audio50367 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	public final void onStreamInfoLoaded(StreamInfo streamInfo) {
		audio.removeDialog(3);
		audio.clearPendingItem();
		// Both null and the shared empty instance, compared by identity, count as no data.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				// Example: item title "Radio X" with song "Tune" gives "Radio X", a blank line,
				// then "Tune".
				audio.infoTitle = item.getTitle() + newLine + newLine + streamInfo.getSongTitle();
			} else {
				audio.infoTitle = item.getTitle();
			}
			// Any nonzero status reads as online.
			String status = streamInfo.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline);
			// Five lines joined by the platform line separator: status, current and unique
			// listeners, peak, max, and bitrate.
			audio.infoStreamDetails = status + newLine
					+ audio.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + newLine
					+ audio.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + newLine
					+ audio.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + newLine
					+ audio.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
		} else {
			audio.infoTitle = item.getTitle();
			audio.infoStreamDetails = "";
		}
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoDescription = item.getDescription();
		audio.scrollTrackInfoToTop();
		audio.infoDialogShown = true;
		// After the task reference is cleared, a later cancel of the wait dialog finds no task and
		// does nothing.
		audio.clearTrackInfoTask();
		audio.showDialog(2);
	}
}
