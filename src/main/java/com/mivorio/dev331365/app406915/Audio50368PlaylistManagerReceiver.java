/*
 * Applies playlist-manager results to its Audio50368 owner screen. A loaded or expanded playlist
 * is taken from Audio50368_PlaylistManager.getCurrentPlaylist, given the owner's current repeat
 * and playlist modes, and bound to the list. It is then handed to the player service when the
 * player has no playlist or holds the same one. A failed load calls onPlaylistNotLoaded, and
 * onExpandFinished runs both after an expanded broadcast and after an ERROR_EXPANDING error.
 */
package com.mivorio.dev331365.app406915;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50368PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio50368 owner;

    public Audio50368PlaylistManagerReceiver(final Audio50368 owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();

        if ("com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            boolean playerReset = false;

            // Hand the new playlist to the player if it has none or already plays this one
            if (owner.audioService != null) {
                // The reset decision is made before owner.playlist is replaced; with no bound
                // service it stays false and the player keeps its playlist.
                if (owner.audioService.getPlaylist() == null || owner.audioService.getPlaylist().isSameAs(Audio50368_PlaylistManager.getCurrentPlaylist())) {
                    playerReset = true;
                }
            }

            // Modes are read from the owner before the playlist changes, so the current settings
            // carry over onto the new playlist.
            RepeatMode repeatMode = owner.getRepeatMode();
            PlaylistMode playlistMode = owner.getPlaylistMode();
            Playlist playlist = Audio50368_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {

                owner.playlist = playlist;
                owner.playlist.setRepeatMode(repeatMode);
                owner.playlist.setPlaylistMode(playlistMode);

                owner.bindPlaylist(owner.playlist);
                owner.setupListView(owner.getListView());

                owner.refreshPlaylistInfo();

                owner.onPlaylistLoaded();

                // The player gets the new playlist only after the list is set up, with the player
                // type reset to 0; playerReset can only be true when audioService is non-null.
                if (playerReset) {
                    owner.audioService.setPlaylist(owner.playlist);
                    owner.audioService.setPlayerType(0);
                }

                owner.refreshPlaybackState();
                owner.updateCurrentTrack();
                owner.refreshSeekPosition();

                // If this playlist is paused in the player, the paused view is restored after the
                // list and controls have been rebuilt.
                if (owner.audioService != null && owner.isPlayingThisPlaylist() && owner.audioService.getPlayerState() == PlayerState.Paused) {
                    owner.onPlaybackPaused();
                }

                owner.updateCacheState();
            }

        } else if ("com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

            owner.onPlaylistNotLoaded();

        } else if ("com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            boolean playerReset = false;

            if (owner.audioService != null) {
                if (owner.audioService.getPlaylist() == null || owner.audioService.getPlaylist().isSameAs(Audio50368_PlaylistManager.getCurrentPlaylist())) {
                    playerReset = true;
                }
            }

            RepeatMode repeatMode = owner.getRepeatMode();
            PlaylistMode playlistMode = owner.getPlaylistMode();
            Playlist playlist = Audio50368_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {

                owner.playlist = playlist;
                owner.playlist.setRepeatMode(repeatMode);
                owner.playlist.setPlaylistMode(playlistMode);

                owner.bindPlaylist(owner.playlist);
                owner.setupListView(owner.getListView());

                owner.refreshPlaylistInfo();

                // Unlike the loaded case, no playback state or seek position is refreshed and
                // onPlaylistLoaded isn't called.
                if (playerReset) {
                    owner.audioService.setPlaylist(owner.playlist);
                    owner.audioService.setPlayerType(0);
                }

                owner.updateCacheState();
            }

            // Runs even when getCurrentPlaylist returned null.
            owner.onExpandFinished();

        } else if ("com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        } else if ("com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.broadcast.ERROR".equals(action)) {

            String statusString = intent.getStringExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.STATUS");

            if (statusString != null) {

                // valueOf throws IllegalArgumentException for a name that isn't a PlaylistStatus;
                // only ERROR_EXPANDING leads to a call, and other statuses such as
                // CANCELLED_EXPANDING do nothing here.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                switch (status) {
                    case ERROR_EXPANDING:
                        owner.onExpandFinished();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                }
            }
        }
    }
}
