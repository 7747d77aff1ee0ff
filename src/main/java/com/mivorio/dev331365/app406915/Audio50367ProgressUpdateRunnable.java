/*
 * Copies the service's playback position into the Audio50367 seek bar and elapsed-time label, and
 * reposts itself every second while audio plays.
 */
package com.mivorio.dev331365.app406915;

final class Audio50367ProgressUpdateRunnable implements Runnable {
	final Audio50367 audio;

	Audio50367ProgressUpdateRunnable(Audio50367 audio) {
		this.audio = audio;
	}

	public final void run() {
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				int playerPosition = audio.audioService.getPosition();
				// A position of -1 means there is none. The label shows 0:00, while the raw -1
				// still goes to the seek bar.
				if (playerPosition != -1) {
					audio.seekBar.setProgress(playerPosition);
					audio.setElapsedTime(TimeFormat.format(playerPosition));
				} else {
					audio.seekBar.setProgress(playerPosition);
					audio.setElapsedTime("0:00");
				}
				// The next tick posts audio.progressUpdater. Once playback stops no tick is
				// posted, and updates stop until something posts it again.
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.progressUpdater, 1000L);
				}
				return;
			}
			Audio50367.logDebug();
		}
	}
}
