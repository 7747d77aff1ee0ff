/*
 * Sends user seek-bar moves on an Audio50367 screen to the playback service and updates the
 * elapsed-time label. Progress set by code is ignored.
 */
package com.mivorio.dev331365.app406915;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio50367 audio;

	SeekBarListener(Audio50367 audio) {
		this.audio = audio;
	}

	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && audio.audioService != null) {
			// The elapsed time is still shown for non-seekable tracks, even though the player does
			// not move.
			if (audio.isSeekable()) {
				audio.audioService.seekTo(progress);
			}
			audio.setElapsedTime(TimeFormat.format(progress));
		}
	}

	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
