/*
 * Keeps the Audio50367 screen in step with player broadcasts: state changes, seek position,
 * now-playing text and errors. Nothing is updated unless the player is on this screen's playlist.
 * audioService is the screen, and its own audioService field is the player, which may be null.
 */
package com.mivorio.dev331365.app406915;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio50367AudioServiceReceiver extends BroadcastReceiver {

    final Audio50367 audioService;

    public Audio50367AudioServiceReceiver (Audio50367 paramAudioService) {
        this.audioService = paramAudioService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Broadcasts about another playlist are ignored entirely, including errors.
        if(!this.audioService.isPlayingThisPlaylist()) return;

        if ("com.mivorio.dev331365.app406915.broadcast.STATE_CHANGED".equals(action)) {

            String playerStateStr = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.STATE");

            // A missing or unknown STATE extra makes valueOf throw, so senders must put a
            // PlayerState name.
            switch (PlayerState.valueOf(playerStateStr)) {
                case Paused:
                    this.audioService.setPauseButtonImage(false);
                    this.audioService.showPausedState();
                    break;
                case Playing:
                    this.audioService.refreshNowPlaying();
                    this.audioService.refreshTrackViews();
                    this.audioService.setPauseButtonImage(true);
                    this.audioService.updatePlaybackControls();
                    break;
                // A new track is starting, so the seek bar and the elapsed time are reset to zero
                // before any position update arrives.
                case Preparing:
                    if (this.audioService.audioService != null) {
                        this.audioService.setNowPlayingText(this.audioService.audioService.getNowPlayingText());
                    }
                    this.audioService.setPauseButtonImage(true);
                    this.audioService.updatePlaybackControls();
                    if (this.audioService.seekBar != null) {
                        this.audioService.seekBar.setProgress(0);
                    }
                    this.audioService.setElapsedTime("0:00");
                    break;
                case Stopped:
                    this.audioService.resetPlaybackDisplay();
                    this.audioService.setPauseButtonImage(false);
                    this.audioService.updatePlaybackControls();
                    // The label is cleared only when it shows something other than the no_track
                    // string; a "no track" message is left in place.
                    if ((this.audioService.nowPlayingText != null) && !this.audioService.nowPlayingText.equals(this.audioService.getString(R.string.no_track))) {
                        this.audioService.setNowPlayingText("");
                    }
                    break;
            }

            // Refresh the track list
            BaseAdapter adapter = (BaseAdapter) this.audioService.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        } else if ("com.mivorio.dev331365.app406915.broadcast.POSITION_CHANGED".equals(action)) {

            if (this.audioService.seekBar != null) {

                // A missing position reads as 0, which shows as the start of the track.
                int seekBarPos = intent.getIntExtra("com.mivorio.dev331365.app406915.extra.SEEK_POSITION", 0);
                this.audioService.seekBar.setProgress(seekBarPos);
                this.audioService.setElapsedTime(TimeFormat.format(seekBarPos));

            } else {
                // Without a seek bar the screen rebuilds it through refreshSeekBar instead of
                // setting a position.
                this.audioService.refreshSeekBar();

            }

        } else if ("com.mivorio.dev331365.app406915.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            this.audioService.resetPlaybackDisplay();
            String nowPlayingTxt = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.NOW_PLAYING_TEXT");
            // A missing or empty text shows the no_track string.
            if(nowPlayingTxt == null || nowPlayingTxt.length() == 0) {
                nowPlayingTxt = this.audioService.getString(R.string.no_track);

            } else if (this.audioService.audioService != null && this.audioService.audioService.getPlayerState() == PlayerState.Stopped && this.audioService.nowPlayingText != null &&
                    !this.audioService.nowPlayingText.equals(this.audioService.getString(R.string.no_track))) {

                nowPlayingTxt = "";
            }

            this.audioService.setNowPlayingText(nowPlayingTxt);

        } else if ("com.mivorio.dev331365.app406915.broadcast.TRACK_CHANGED".equals(action)) {

            // nothing to do

        } else if ("com.mivorio.dev331365.app406915.broadcast.ERROR".equals(action)) {
            String errorMsg = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.ERROR_MESSAGE");
            if(errorMsg != null) this.audioService.setNowPlayingText(errorMsg);

        }
    }
}
