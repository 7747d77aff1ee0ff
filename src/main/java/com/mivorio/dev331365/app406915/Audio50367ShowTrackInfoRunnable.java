/*
 * Shows the track-info dialog using only the item's own title and description, with artist, album,
 * year and stream fields left blank. It removes the wait dialog and clears the pending lookup
 * first, then resets the scroll and marks the dialog as shown before calling showDialog(2).
 */
package com.mivorio.dev331365.app406915;

final class Audio50367ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio50367 audio;

	Audio50367ShowTrackInfoRunnable(Audio50367 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearPendingItem();
		this.audio.clearTrackInfoTask();
		this.audio.infoTitle = this.item.getTitle();
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoYear = "";
		this.audio.infoStreamDetails = "";
		this.audio.infoDescription = this.item.getDescription();
		this.audio.scrollTrackInfoToTop();
		this.audio.infoDialogShown = true;
		this.audio.showDialog(2);
	}
}
