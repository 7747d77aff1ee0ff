/*
 * Attaches an Audio50368 screen to the playback service. On connect it stores the service, updates
 * the current track and reflects a paused player. It then aligns the screen's playlist with the
 * service's, runs any pending auto-play, and updates the controls at the end.
 */
package com.mivorio.dev331365.app406915;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio50368AudioServiceConnection implements ServiceConnection {
	final Audio50368 audio;

	Audio50368AudioServiceConnection(Audio50368 audio) {
		this.audio = audio;
	}

	public final void onServiceConnected(ComponentName className, IBinder service) {
		// The binder must be a ServiceBinder that wraps an AudioService, or the cast throws
		// ClassCastException.
		AudioService audioService = (AudioService) ((ServiceBinder) service).getService();
		audio.audioService = audioService;
		audio.serviceBound = true;
		audio.updateCurrentTrack();
		Audio50368.logDebug();
		if (audio.audioService.getPlayerState() == PlayerState.Paused) {
			audio.onPlaybackPaused();
		}
		if (audio.playlist != null && audio.audioService != null) {
			Playlist loadedPlaylist = audio.audioService.getPlaylist();
			// The service receives the screen's playlist only when it holds none or an empty one.
			// A non-matching, non-empty service list is kept as it is.
			if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.setPlayerType(0);
				audio.audioService.setAutoResume(Audio50368.isAutoResume());
			} else if (audio.playlist.isSameAs(loadedPlaylist)) {
				// For matching content the service's instance replaces the screen's and is handed
				// to the adapter, so both refer to one object.
				audio.playlist = loadedPlaylist;
				audio.audioService.setPlayerType(0);
				audio.audioService.setAutoResume(Audio50368.isAutoResume());
				PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(loadedPlaylist);
				}
			}
			// The pending auto-play is consumed after one try, so a reconnect does not replay it.
			if (audio.autoPlay) {
				audio.playIfNoSongPlayingCheck();
				audio.clearPendingAutoPlay();
			}
		}
		audio.updateControls();
	}

	public final void onServiceDisconnected(ComponentName className) {
		// Only the bound flag changes; the stale audioService reference remains.
		audio.serviceBound = false;
	}
}
