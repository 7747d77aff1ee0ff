package com.mivorio.dev331365.app406915;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50366PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio50366 activity;

	public Audio50366PlaylistManagerReceiver(Audio50366 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev331365.app406915.Audio50366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Restart the player if it has no current track or its track
			// belongs to the current playlist.

			AudioItem currentTrack;
			boolean restartPlayer;

			// Stays false when no service is bound, so audioService is never touched below in that
			// case.
			restartPlayer = false;
			if (activity.audioService != null) {
				currentTrack = activity.audioService.getCurrentItem();
				if (currentTrack == null) {
					restartPlayer = true;
				} else if (Audio50366_PlaylistManager.getCurrentPlaylist() != null
						&& Audio50366_PlaylistManager.getCurrentPlaylist().isSameAs(activity.audioService.getPlaylist())) {
					restartPlayer = true;
				}
			}

			// Save some existing data from the previous playlist, if
			// applicable.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			// Complete loading by adopting the deserialized playlist.
			Playlist loaded = Audio50366_PlaylistManager.getCurrentPlaylist();
			// A null result leaves the old playlist, adapter and player untouched.
			if (loaded != null) {
				activity.playlist = loaded;

				// Re-instate the repeat mode.
				activity.playlist.setRepeatMode(repeatMode);

				// Re-instate the playlist mode.
				activity.playlist.setPlaylistMode(playlistMode);

				// Replace the current adapter
				Audio50366.setListAdapter(activity, activity.playlist);

				// Update the list view based on the adapter that was just set.
				Audio50366.updateListView(activity, activity.getListView());

				// These run only after the new adapter is set, so they act on the loaded list.
				activity.refreshList();
				activity.restoreSelection();

				// True only with a bound service, so audioService is non-null here.
				if (restartPlayer) {
					// Change the player's playlist.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(0);
				}

				activity.updateTrackDisplay();
				activity.updateButtons();
				activity.updatePlayerControls();

				// If the player plays this playlist and is paused,
				// update the paused state.
				if (activity.audioService != null && activity.isPlayingThisPlaylist()) {

					if (activity.audioService.getPlayerState() == PlayerState.Paused) {
						activity.showPausedState();
					}
				}

				activity.refreshCacheState();
			}
		} else if ("com.mivorio.dev331365.app406915.Audio50366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			activity.onPlaylistNotLoaded();

		} else if ("com.mivorio.dev331365.app406915.Audio50366.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			// Restart the player if it has no current track or its track
			// belongs to the current playlist.
			AudioItem currentTrack;
			// Same restart rule as PLAYLIST_LOADED; this branch skips the list refresh, selection
			// restore, track display and paused-state updates.
			boolean restartPlayer = false;

			if (activity.audioService != null) {
				currentTrack = activity.audioService.getCurrentItem();
				if (currentTrack == null) {
					restartPlayer = true;
				} else if (Audio50366_PlaylistManager.getCurrentPlaylist() != null
						&& Audio50366_PlaylistManager.getCurrentPlaylist().isSameAs(activity.audioService.getPlaylist())) {
					restartPlayer = true;
				}
			}

			// Collect the current settings
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist expandedPlaylist = Audio50366_PlaylistManager
					.getCurrentPlaylist();
			if (expandedPlaylist != null) {

				activity.playlist = expandedPlaylist;

				// Re-instate the repeat mode.
				activity.playlist.setRepeatMode(repeatMode);

				// Re-instate the playlist mode.
				activity.playlist.setPlaylistMode(playlistMode);

				// Replace the current adapter
				Audio50366.setListAdapter(activity, activity.playlist);

				// Update the list view based on the adapter that was just set.
				Audio50366.updateListView(activity, activity.getListView());

				if (restartPlayer) {
					// Change the player's playlist.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(0);
				}

				activity.refreshCacheState();

			}
			// Called even when no expanded playlist is available, so the expansion is always
			// reported finished.
			activity.onPlaylistExpandFinished();
		} else if ("com.mivorio.dev331365.app406915.Audio50366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved.
		} else if ("com.mivorio.dev331365.app406915.Audio50366.PlaylistManager.broadcast.ERROR".equals(action)) {
			String value;
			value = intent
					.getStringExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.STATUS");
			if (value != null) {
				// valueOf throws on a status name it does not know; a missing extra is skipped
				// above.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(value);

				// Only an expansion error needs action: it ends the expansion the same way a
				// successful expand does.
				switch (playlistStatus) {
				case ERROR_LOADING:
					break;
				case ERROR_EXPANDING:
					activity.onPlaylistExpandFinished();
					break;
				case UNKNOWN:
					break;
				}
			}
		}

	}
}
