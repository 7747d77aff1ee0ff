/*
 * Callback for a finished song info lookup. It copies artist, album and genre into the activity,
 * then starts album art loading and requests dialog 2 with the item's title and image.
 */
package com.mivorio.dev331365.app406915;

final class Audio50365TrackInfoLoadedCallback implements SongInfoListener
{
	private final Audio50365 activity;
	private final AudioItem item;
	
	Audio50365TrackInfoLoadedCallback(Audio50365 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(SongInfo songInfo) {
		activity.removeDialog(3);
		activity.dismissTrackInfoDialog();
		activity.infoTitle = item.getTitle();
		// A null songInfo is not treated as a failure. The three fields are blanked and the dialog
		// still opens with the title alone.
		if (songInfo != null) {
			activity.infoArtist = songInfo.getArtist();
			activity.infoAlbum = songInfo.getAlbum();
			activity.infoGenre = songInfo.getGenre();
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoStats = "";
		activity.infoImageUrl = item.getImageUrl();
		activity.loadAlbumArt();
		activity.trackInfoShowing = true;
		// The task reference is cleared only after every info field is set.
		activity.clearTrackInfoTask();
		activity.showDialog(2);				
	}
}
