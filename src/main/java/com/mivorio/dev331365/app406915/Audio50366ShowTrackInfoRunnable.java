/*
 * Runnable that opens track details with only the item's own data. It clears dialog 3, the info
 * dialog and the pending task, then sets the title and image and blanks the other fields. After
 * starting album art loading it raises trackInfoShowing and requests dialog 2.
 */
package com.mivorio.dev331365.app406915;

final class Audio50366ShowTrackInfoRunnable implements Runnable
{
	private final Audio50366 activity;
	private final AudioItem item;
	
	Audio50366ShowTrackInfoRunnable(Audio50366 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	public final void run() {
		activity.removeDialog(3);
		activity.dismissTrackInfoDialog();
		activity.clearTrackInfoTask();
		activity.infoTitle = item.getTitle();
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoStats = "";
		activity.infoImageUrl = item.getImageUrl();
		activity.loadAlbumArt();
		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}
	
}
