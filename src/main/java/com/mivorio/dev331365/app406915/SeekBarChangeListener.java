/*
 * Seek bar listener that reacts only to user drags while a player service is set. It seeks when
 * the activity allows seeking and updates the position text in either case. Touch start and stop
 * are ignored.
 */
package com.mivorio.dev331365.app406915;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
{
	private final Audio50365 activity;
	
	SeekBarChangeListener(Audio50365 activity) {
		this.activity = activity;
	}

	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && activity.audioService != null) {
			if (activity.canSeek()) {
				activity.audioService.seekTo(progress);
			}
			// The text follows the thumb even when seeking is refused, so it can differ from the
			// actual playback position.
			activity.setPositionText(TimeFormat.format(progress));
		}
	}
	
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
