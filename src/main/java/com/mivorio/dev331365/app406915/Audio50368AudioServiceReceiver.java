/*
 * Updates the player screen of its Audio50368 owner from player broadcasts, but only while the
 * owner reports that this playlist is the one playing. State changes drive the playing flag, the
 * controls, the progress and the now-playing text, and then redraw the list rows. Position, text
 * and error broadcasts each update single views.
 */
package com.mivorio.dev331365.app406915;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio50368AudioServiceReceiver extends BroadcastReceiver {

    final Audio50368 owner;

    public Audio50368AudioServiceReceiver(final Audio50368 owner){
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();

        // Broadcasts about another playlist are ignored entirely.
        if (owner.isPlayingThisPlaylist()) {

            if ("com.mivorio.dev331365.app406915.broadcast.STATE_CHANGED".equals(action)) {

                final String state = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.STATE");

                // valueOf throws if the STATE extra is null or isn't a PlayerState name.
                switch (PlayerState.valueOf(state)) {
                    // Preparing resets the bar to zero and shows 0:00 while it marks the owner as
                    // playing.
                    case Preparing:

                        if (owner.audioService != null) {
                            owner.setNowPlayingText(owner.audioService.getNowPlayingText());
                        }

                        owner.setPlayingState(true);
                        owner.updateControls();

                        if (owner.seekBar != null) {
                            owner.seekBar.setProgress(0);
                        }

                        owner.setElapsedTimeText("0:00");

                        break;

                    case Playing:

                        owner.refreshPlaybackState();
                        owner.updateCurrentTrack();
                        owner.setPlayingState(true);
                        owner.updateControls();

                        break;

                    case Stopped:

                        owner.resetProgress();
                        owner.setPlayingState(false);
                        owner.updateControls();

                        // Clears the text on stop unless it is already the no-track message, which
                        // is kept.
                        if (owner.nowPlayingText != null && !owner.nowPlayingText.equals(owner.getString(R.string.no_track))) {
                            owner.setNowPlayingText("");
                        }

                        break;

                    case Paused:

                        owner.setPlayingState(false);
                        owner.onPlaybackPaused();

                        break;
                }

                // Rows are redrawn after every STATE_CHANGED, whichever case ran.
                BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev331365.app406915.broadcast.POSITION_CHANGED".equals(action)) {

                // With a seek bar, the position comes from the extra (0 when absent) and is shown
                // through TimeFormat; without one, the owner re-reads the position itself.
                if (owner.seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev331365.app406915.extra.SEEK_POSITION", 0);
                    owner.seekBar.setProgress(progress);
                    owner.setElapsedTimeText(TimeFormat.format(progress));
                } else {
                    owner.refreshSeekPosition();
                }

            } else if ("com.mivorio.dev331365.app406915.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                owner.refreshNowPlaying();
                String text = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no-track message; otherwise, if the player is
                // stopped and the owner isn't already showing that message, the text is cleared
                // instead.
                if (text == null || text.length() == 0) {
                    text = owner.getString(R.string.no_track);
                } else if (owner.audioService != null && owner.audioService.getPlayerState() == PlayerState.Stopped && owner.nowPlayingText != null && !owner.nowPlayingText.equals(owner.getString(R.string.no_track))) {
                    text = "";
                }

                owner.setNowPlayingText(text);

            } else if ("com.mivorio.dev331365.app406915.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev331365.app406915.broadcast.ERROR".equals(action)) {

                final String msg = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.ERROR_MESSAGE");

                // A missing message leaves the current text in place.
                if (msg != null) {
                    owner.setNowPlayingText(msg);
                }
            }
        }
    }
}
