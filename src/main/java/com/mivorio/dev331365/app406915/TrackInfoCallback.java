/*
 * Runs on the UI thread. It closes dialog 3, clears the pending lookup, and copies the title, the
 * tags and the description into the screen's fields before showing dialog 2.
 */
package com.mivorio.dev331365.app406915;

// Shows the tags of an asset or remote track in the track info dialog.
final class TrackInfoCallback implements SongInfoListener {
	final Radio77560 radio;
	final AudioItem item;

	TrackInfoCallback(Radio77560 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	public final void onTrackInfoLoaded(SongInfo songInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.getTitle();
		// Null tags leave artist, album and year empty. The stream stats text is always emptied,
		// since a file has none.
		if (songInfo != null) {
			radio.trackInfoArtist = songInfo.getArtist();
			radio.trackInfoAlbum = songInfo.getAlbum();
			radio.trackInfoYear = songInfo.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
