/*
 * Fills the Audio50367 track-info fields from loaded song metadata and shows dialog 2, after
 * removing wait dialog 3 and the pending item. A null result leaves artist, album and year blank.
 * The title and description always come from the item itself, and the stream details are always
 * blank.
 */
package com.mivorio.dev331365.app406915;

final class SongInfoCallback implements SongInfoListener {
	final Audio50367 audio;
	final AudioItem item;

	SongInfoCallback(Audio50367 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	public final void onTrackInfoLoaded(SongInfo songInfo) {
		this.audio.removeDialog(3);
		this.audio.clearPendingItem();
		this.audio.infoTitle = this.item.getTitle();
		if (songInfo != null) {
			this.audio.infoArtist = songInfo.getArtist();
			this.audio.infoAlbum = songInfo.getAlbum();
			this.audio.infoYear = songInfo.getYear();
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
		}
		this.audio.infoStreamDetails = "";
		this.audio.infoDescription = this.item.getDescription();
		this.audio.scrollTrackInfoToTop();
		this.audio.infoDialogShown = true;
		// After the task is cleared, a later cancel of the wait dialog does nothing.
		this.audio.clearTrackInfoTask();
		this.audio.showDialog(2);
	}
}
