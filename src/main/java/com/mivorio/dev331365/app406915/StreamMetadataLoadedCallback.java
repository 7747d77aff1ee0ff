/*
 * Callback for a finished stream metadata lookup. It builds the info title and a multi-line stats
 * block from the stream info and clears artist, album and genre. It then sets the image, starts
 * album art loading, clears the task and requests dialog 2. A null result or the
 * StreamInfo.empty() object gives just the item title and no stats.
 */
package com.mivorio.dev331365.app406915;

final class StreamMetadataLoadedCallback implements StreamInfoListener
{
	private final Audio50366 activity;
	private final AudioItem item;
	
	StreamMetadataLoadedCallback(Audio50366 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfoLoaded(StreamInfo streamInfo) {
		activity.removeDialog(3);
		activity.dismissTrackInfoDialog();
		// The comparison is by reference, so only the exact object that StreamInfo.empty() returns
		// counts as empty.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				// Example: for item title "Radio" and song title "Song", the title is "Radio", two
				// line separators, then "Song".
				activity.infoTitle = item.getTitle() + lineSeparator + lineSeparator + streamInfo.getSongTitle();
			} else {
				activity.infoTitle = item.getTitle();
			}
			String onlineStatus;
			// Any non-zero status counts as online.
			if (streamInfo.getStatus() != 0) {
				onlineStatus = activity.getString(R.string.metadata_status_online);
			} else {
				onlineStatus = activity.getString(R.string.metadata_status_offline);
			}
			// Five lines are built: status, current and unique listeners, peak, maximum, and
			// bitrate. They are joined with the platform line separator and have no trailing
			// separator.
			activity.infoStats =
				onlineStatus + lineSeparator +
				activity.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) +
				lineSeparator +
				activity.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) +
				lineSeparator +
				activity.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) +
				lineSeparator +
				activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
				
		} else {
			activity.infoTitle = item.getTitle();
			activity.infoStats = "";
		}
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoImageUrl = item.getImageUrl();
		activity.loadAlbumArt();
		activity.trackInfoShowing = true;
		activity.clearTrackInfoTask();
		activity.showDialog(2);				
	}
}
