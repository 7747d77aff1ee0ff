/*
 * Forwards user drags on the Audio50366 seek bar to the playback service and updates the position
 * label. Changes made by code, or made while no service is set, are ignored.
 */
package com.mivorio.dev331365.app406915;

import android.widget.SeekBar;

final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
	final Audio50366 audio;

	ProgressSeekListener(Audio50366 audio) {
		this.audio = audio;
	}

	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && audio.audioService != null) {
			// The label updates even when the track is not seekable, so it can show a position the
			// player never moved to.
			if (audio.isSeekable()) {
				audio.audioService.seekTo(progress);
			}
			audio.setPositionText(TimeFormat.format(progress));
		}
	}

	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
