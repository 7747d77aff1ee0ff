/*
 * Applies playlist-manager broadcasts to the Audio50367 screen. A loaded or expanded playlist,
 * read from Audio50367_PlaylistManager.getLoadedPlaylist, replaces the screen's playlist and keeps
 * the old repeat and playlist modes. It is also handed to the player when the player has no
 * playlist or an equivalent one. Not-loaded and expand-error broadcasts are passed on to the
 * screen's callbacks. Saved broadcasts are ignored.
 */
package com.mivorio.dev331365.app406915;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50367PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio50367 audioService;

    public Audio50367PlaylistManagerReceiver(Audio50367 audioService) {
        this.audioService = audioService;

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if("com.mivorio.dev331365.app406915.Audio50367.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // autoPlay is true only when the player exists and either has no playlist or isSameAs
            // the loaded one, so a player busy with a different playlist is not switched over.
            boolean autoPlay = (this.audioService.audioService != null &&
                    (this.audioService.audioService.getPlaylist() == null || this.audioService.audioService.getPlaylist().isSameAs(Audio50367_PlaylistManager.getLoadedPlaylist())));

            // Keep the repeat and playlist modes of the current playlist
            RepeatMode repeatMode = this.audioService.getRepeatMode();
            PlaylistMode playlistMode = this.audioService.getPlaylistMode();

            Playlist newPlaylist = Audio50367_PlaylistManager.getLoadedPlaylist();

            if (newPlaylist != null) {
                this.audioService.playlist = newPlaylist;
                this.audioService.playlist.setRepeatMode(repeatMode);
                this.audioService.playlist.setPlaylistMode(playlistMode);

                this.audioService.setPlaylist(this.audioService.playlist);
                this.audioService.bindListView(this.audioService.getListView());
                this.audioService.refreshPlaylistView();
                this.audioService.updateTrackLabels();


                // Gives the player the new playlist object so that it plays the refreshed tracks.
                if (autoPlay) {
                    this.audioService.audioService.setPlaylist(this.audioService.playlist);
                    this.audioService.audioService.setPlayerType(0);
                }
                this.audioService.refreshNowPlaying();
                this.audioService.refreshTrackViews();
                this.audioService.refreshSeekBar();
                // Restores the paused look that the refresh calls above may have replaced, but
                // only when the player is paused on this playlist.
                if (this.audioService.audioService != null && this.audioService.isPlayingThisPlaylist() && this.audioService.audioService.getPlayerState() == PlayerState.Paused)
                    this.audioService.showPausedState();

                this.audioService.updateCacheState();
            }

        } else if ("com.mivorio.dev331365.app406915.Audio50367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

            this.audioService.onPlaylistNotLoaded();

        } else if ("com.mivorio.dev331365.app406915.Audio50367.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // Uses the same autoPlay rule as the loaded case.
            boolean autoPlay = (this.audioService.audioService != null &&
                    (this.audioService.audioService.getPlaylist() == null || this.audioService.audioService.getPlaylist().isSameAs(Audio50367_PlaylistManager.getLoadedPlaylist())));

            // Keep the repeat and playlist modes of the current playlist
            RepeatMode repeatMode = this.audioService.getRepeatMode();
            PlaylistMode playlistMode = this.audioService.getPlaylistMode();

            Playlist newPlaylist = Audio50367_PlaylistManager.getLoadedPlaylist();

            if (newPlaylist != null) {

                this.audioService.playlist = newPlaylist;
                this.audioService.playlist.setRepeatMode(repeatMode);
                this.audioService.playlist.setPlaylistMode(playlistMode);

                this.audioService.setPlaylist(this.audioService.playlist);
                this.audioService.bindListView(this.audioService.getListView());
                this.audioService.refreshPlaylistView();

                if (autoPlay) {
                    this.audioService.audioService.setPlaylist(this.audioService.playlist);
                    this.audioService.audioService.setPlayerType(0);
                }

                this.audioService.updateCacheState();
            }

            // Runs even when no playlist was returned, so the screen always leaves its expanding
            // state.
            this.audioService.onExpandFinished();

        } else if ("com.mivorio.dev331365.app406915.Audio50367.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {



        } else if ("com.mivorio.dev331365.app406915.Audio50367.PlaylistManager.broadcast.ERROR".equals(action)) {

            // Only ERROR_EXPANDING triggers any action; a status that is missing, or any other
            // status, is ignored. A value that is not a PlaylistStatus name makes valueOf throw.
            String status = intent.getStringExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.STATUS");

            if(status != null) {

                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        this.audioService.onExpandFinished();
                        break;
                    default:
                        break;
                }
            }

        }
    }
}
