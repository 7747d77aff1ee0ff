/*
 * Sets the music stream's volume from the seek bar. Only changes the user drags count, so setting
 * the bar's progress from code does not feed back into AudioManager.
 */
package com.mivorio.dev331365.app406915;

import android.media.AudioManager;
import android.widget.SeekBar;

// Dragging the radio's volume bar sets the music volume.
final class VolumeBarListener implements SeekBar.OnSeekBarChangeListener {
	final AudioManager audioManager;

	VolumeBarListener(AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// Progress is used as the volume index as it stands, and flags 0 shows no system
			// volume panel.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		}
	}

	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
