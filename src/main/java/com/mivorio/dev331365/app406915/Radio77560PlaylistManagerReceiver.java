/*
 * Reacts to playlist manager broadcasts by installing the manager's static current playlist on the
 * radio screen. A loaded or expanded playlist takes the screen's current repeat and playlist
 * modes, is handed to the audio service and is redisplayed in the list. A playlist that could not
 * be loaded triggers expansion, and an expansion error hides the progress action.
 */
package com.mivorio.dev331365.app406915;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio77560PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio77560 radio;
	
	public Radio77560PlaylistManagerReceiver(Radio77560 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// This is decided before radio.playlist is replaced, because the comparison uses the
			// old playlist; a service with no playlist at all also counts as playing this one.
			boolean serviceIsPlayingThisPlaylist = false;
			
			if (radio.audioService != null)
			{
				if (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSameAs(radio.playlist))
					serviceIsPlayingThisPlaylist = true;
			}
			
			// The modes are read from the screen before the swap, so the new playlist is given the
			// screen's current settings and its own are overwritten.
			final RepeatMode repeatMode = radio.getRepeatMode();
			final PlaylistMode playlistMode = radio.getPlaylistMode();
			final Playlist playlist = Radio77560_PlaylistManager.getCurrentPlaylist();
			
			if (playlist != null)
			{
				radio.playlist = playlist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
				radio.updateServicePlaylist(radio.playlist);
				radio.refreshList(radio.getListView());
				radio.readyPlaylist();

				if (serviceIsPlayingThisPlaylist)
				{
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.setPlayerType(3);
				}

				radio.readyVolumePanel();
				radio.readySeekBar();
				radio.updatePlaybackUi();
				
				if (radio.audioService != null)
				{
					if (radio.isPlayingThisPlaylist())
					{
						// A paused service still gets its volume panel shown after the playback UI
						// is rebuilt.
						if (radio.audioService.getPlayerState() == PlayerState.Paused)
							radio.showVolumePanel();
					}
				}
					
				radio.readyPlaylist();
			}
		}
		else if ("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// When no cached playlist could be read, the screen is asked to build one by
			// expansion.
			radio.expandPlaylist();
		}
		else if ("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean serviceIsPlayingThisPlaylist = false;
			
			if (radio.audioService != null)
			{
				if (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSameAs(radio.playlist))
					serviceIsPlayingThisPlaylist = true;
			}
			
			final RepeatMode repeatMode = radio.getRepeatMode();
			final PlaylistMode playlistMode = radio.getPlaylistMode();
			final Playlist playlist = Radio77560_PlaylistManager.getCurrentPlaylist();
			
			if (playlist != null)
			{
				radio.playlist = playlist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
				radio.updateServicePlaylist(radio.playlist);
				radio.refreshList(radio.getListView());

				if (serviceIsPlayingThisPlaylist)
				{
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.setPlayerType(3);
				}

				radio.readyPlaylist();
			}
			
			// The progress action is hidden even when the manager has no playlist to offer.
			radio.hideProgressAction();
		}
		else if ("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusName = intent.getStringExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.STATUS");

			if (statusName != null)
			{
				// Only ERROR_EXPANDING has a case here; every other error status is ignored by
				// this receiver.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				
				switch (status)
				{
					case ERROR_EXPANDING:
						radio.hideProgressAction();
						break;
				}
			}
		}
	}
}
