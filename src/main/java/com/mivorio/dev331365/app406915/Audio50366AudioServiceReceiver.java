/*
 * Mirrors player broadcasts into the activity's views. State changes drive the playing flag, the
 * controls and the seek bar, position updates move the seek bar and the time text, and now-playing
 * and error messages update the label. Every broadcast is ignored unless the activity reports that
 * the player is playing this playlist.
 */
package com.mivorio.dev331365.app406915;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class Audio50366AudioServiceReceiver extends BroadcastReceiver {
	final Audio50366 activity;

	public Audio50366AudioServiceReceiver(Audio50366 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Always ignore these broadcasts unless the player plays this playlist.
		if (!activity.isPlayingThisPlaylist()) {
			return;
		}

		if ("com.mivorio.dev331365.app406915.broadcast.STATE_CHANGED".equals(action)) {
			PlayerState state;

			{
				String value = intent
						.getStringExtra("com.mivorio.dev331365.app406915.extra.STATE");
				// The STATE extra must hold the name of a PlayerState constant; valueOf throws for
				// a null value or an unknown name.
				state = PlayerState.valueOf(value);
			}

			switch (state) {
			case Preparing:
				// Show the player's now-playing text
				if (activity.audioService != null) {
					activity.setNowPlayingText(activity.audioService.getNowPlayingText());
				}

				activity.setPlayingState(true);
				activity.updatePlayerControls();
				if (activity.seekBar != null) {
					activity.seekBar.setProgress(0);
				}
				activity.setPositionText("0:00");
				break;

			case Stopped:
				activity.onPlaybackStopped();
				activity.setPlayingState(false);
				activity.updatePlayerControls();
				// On a stop the label is cleared, unless it already shows the no-track text, which
				// is kept.
				if (activity.nowPlayingText != null
						&& !activity.nowPlayingText.equals(activity
								.getString(R.string.no_track))) {
					activity.setNowPlayingText("");
				}
				break;

			case Playing:
				activity.updateTrackDisplay();
				activity.updateButtons();
				activity.setPlayingState(true);
				activity.updatePlayerControls();
				break;

			case Paused:
				activity.setPlayingState(false);
				activity.showPausedState();
				break;
			default:
				break;
			}
			ListAdapter adapter;
			BaseAdapter baseAdapter;

			// The list rows are redrawn after every state change, whichever case ran. The cast
			// requires the list adapter to be a BaseAdapter.
			adapter = activity.getListAdapter();
			baseAdapter = (BaseAdapter) adapter;
			if (null != baseAdapter) {
				baseAdapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev331365.app406915.broadcast.POSITION_CHANGED".equals(action)) {
			if (activity.seekBar != null) {
				int progress;
				progress = intent.getIntExtra(
						"com.mivorio.dev331365.app406915.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(progress);
				activity.setPositionText(TimeFormat.format(progress));
			} else {
				// Without a seek bar, the position is not shown and the controls are refreshed
				// instead.
				activity.updatePlayerControls();
			}
		} else if ("com.mivorio.dev331365.app406915.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action)) {
			activity.refreshList();
			String newNowPlayingText;
			newNowPlayingText = intent
					.getStringExtra("com.mivorio.dev331365.app406915.extra.NOW_PLAYING_TEXT");
			// A missing or empty text becomes the no-track string. Otherwise, when the player is
			// stopped and the label holds something other than that string, the label is cleared
			// rather than showing the new text.
			if (newNowPlayingText == null || newNowPlayingText.length() == 0) {
				newNowPlayingText = activity.getString(R.string.no_track);
			} else if (activity.audioService != null
					&& activity.audioService.getPlayerState() == PlayerState.Stopped) {
				if (activity.nowPlayingText != null
						&& !activity.nowPlayingText.equals(activity
								.getString(R.string.no_track))) {
					newNowPlayingText = "";
				}
			}
			activity.setNowPlayingText(newNowPlayingText);
		} else if ("com.mivorio.dev331365.app406915.broadcast.TRACK_CHANGED".equals(action)) {

			// Nothing to do for track changes.

		} else if ("com.mivorio.dev331365.app406915.broadcast.ERROR".equals(action)) {
			String errorText;

			errorText = intent
					.getStringExtra("com.mivorio.dev331365.app406915.extra.ERROR_MESSAGE");
			// A broadcast with no message leaves the current label as it is.
			if (errorText != null) {
				activity.setNowPlayingText(errorText);
			}
		}
	}
}
