/*
 * Mirrors playback broadcasts from the audio service onto the radio screen. Each broadcast is
 * ignored unless the screen reports that the service is playing its own playlist. The action
 * string then picks a handler that updates the title, loading indicator, play/pause buttons, seek
 * bar, elapsed time or volume panel through the screen's methods. State changes also refresh the
 * list adapter so the rows are redrawn.
 */
package com.mivorio.dev331365.app406915;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio77560AudioServiceReceiver extends BroadcastReceiver
{
	final Radio77560 radio;
	
	public Radio77560AudioServiceReceiver(Radio77560 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if (radio.isPlayingThisPlaylist())
		{
			if ("com.mivorio.dev331365.app406915.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateName = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.STATE");
				// valueOf throws if the extra is missing or names no PlayerState constant, so the
				// sender must put an exact constant name in this extra.
				PlayerState playerState = PlayerState.valueOf(playerStateName);

				switch (playerState)
				{
					case Preparing:
						if (radio.audioService != null)
							radio.setTrackTitle(radio.audioService.getNowPlayingText());

						radio.setLoadingIndicatorVisibility(true);
						radio.updatePlayPauseButtons(radio.audioService.isPlaying());

						if (radio.seekBar != null)
							radio.seekBar.setProgress(0);

						radio.setElapsedTime("0:00");
						break;
					case Stopped:
						radio.hideVolumePanel();
						radio.setLoadingIndicatorVisibility(false);
						radio.updatePlayPauseButtons(radio.audioService.isPlaying());

						if (radio.statusText != null)
						{
							// The title is cleared only when statusText differs from the no-track
							// string; when it already equals that string, the title is left as it
							// is.
							if (!radio.statusText.equals(radio.getString(R.string.no_track)))
								radio.setTrackTitle("");
						}
						break;
					case Playing:
						radio.readyVolumePanel();
						radio.readySeekBar();
						radio.updatePlaybackUi();
						radio.setLoadingIndicatorVisibility(false);
						radio.updatePlayPauseButtons(radio.audioService.isPlaying());
						break;
					case Paused:
						radio.setLoadingIndicatorVisibility(false);
						radio.showVolumePanel();
						break;
				}

				// Rows are redrawn after every state broadcast, including states the switch above
				// has no case for.
				BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev331365.app406915.broadcast.POSITION_CHANGED".equals(action))
			{
				// With no seek bar yet, the bar is created first and this broadcast only updates
				// the elapsed label; later position broadcasts also move the bar.
				if (radio.seekBar == null)
				{
					radio.readySeekBar();
					int seekPosition = intent.getIntExtra("com.mivorio.dev331365.app406915.extra.SEEK_POSITION", 0);
					radio.setElapsedTime(TimeFormat.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev331365.app406915.extra.SEEK_POSITION", 0);
					radio.seekBar.setProgress(seekPosition);
					radio.setElapsedTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev331365.app406915.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// The seek bar is hidden whenever the now-playing text changes, before the new
				// title is applied.
				radio.hideSeekBar();

				String nowPlayingText = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.NOW_PLAYING_TEXT");

				// A null or empty text falls back to the no-track string, so an empty extra shows
				// that string instead of a blank title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = radio.getString(R.string.no_track);
				else
				{
					// If we're stopped and have an error message in the status label,
					// don't overwrite it with the last track played.
					if (radio.audioService != null)
					{
						if (radio.audioService.getPlayerState() == PlayerState.Stopped && radio.statusText != null)
						{
							if (!radio.statusText.equals(radio.getString(R.string.no_track)))
								nowPlayingText = "";
						}
					}
				}

				radio.setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev331365.app406915.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev331365.app406915.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.ERROR_MESSAGE");
				
				// A broadcast without a message leaves the current title in place.
				if (errorMessage != null)
					radio.setTrackTitle(errorMessage);
			}
		}
	}
}
