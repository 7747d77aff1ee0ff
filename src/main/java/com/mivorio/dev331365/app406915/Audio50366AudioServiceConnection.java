/*
 * Binding callback for the player service. On connect it stores the service on the activity and
 * refreshes the player views and paused display. It then reconciles the activity's and the
 * service's playlists, runs any deferred autoplay and updates the controls. A non-empty service
 * playlist that matches the activity's is adopted. A null or empty one is replaced by the
 * activity's, and a non-matching one is left alone. Disconnect only clears the bound flag.
 */
package com.mivorio.dev331365.app406915;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio50366AudioServiceConnection implements ServiceConnection
{
	private final Audio50366 activity;
	
	Audio50366AudioServiceConnection(Audio50366 activity) {
		this.activity = activity;
	}
	
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must be a ServiceBinder returning an AudioService; any other binder throws
		// ClassCastException.
		AudioService playerService = (AudioService) ((ServiceBinder) service).getService();
		activity.audioService = playerService;
		activity.audioServiceBound = true;
		activity.updatePlayerViews();
		Audio50366.logDebug();
		if (activity.audioService.getPlayerState() == PlayerState.Paused) {
			activity.showPausedState();
		}
		if (activity.playlist != null && activity.audioService != null) {
			Playlist serviceList = activity.audioService.getPlaylist();
			if (serviceList != null && serviceList.size() != 0) {
				// The service already holds a playlist; adopt it if it is ours
				if (activity.playlist.isSameAs(serviceList)) {
					// Adopting the service's instance keeps the activity and the adapter pointing
					// at the same list the player uses.
					activity.playlist = serviceList;
					activity.audioService.setPlayerType(0);
					activity.audioService.setAutoResume(Audio50366.isAutoResume());
					PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
			} else {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.setPlayerType(0);
				activity.audioService.setAutoResume(Audio50366.isAutoResume());
			}
			// Autoplay requested before binding runs here and is then cleared, so it fires once.
			// When the activity's playlist is null, this block is skipped and the request stays
			// pending.
			if (activity.pendingAutoPlay) {
				activity.playIfNoSongPlayingCheck();
				activity.clearPendingAutoPlay();
			}
		}
		activity.updatePlayerControls();
	}

	public final void onServiceDisconnected(ComponentName name) {
		activity.audioServiceBound = false;
	}
}
