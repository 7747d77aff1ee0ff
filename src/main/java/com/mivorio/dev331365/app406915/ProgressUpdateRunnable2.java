package com.mivorio.dev331365.app406915;

final class ProgressUpdateRunnable2 implements Runnable {
	final Audio50367 audio;

	ProgressUpdateRunnable2(Audio50367 audio) {
		this.audio = audio;
	}

	public final void run() {
		if (audio.audioService != null) {
			if (audio.progressBar != null) {
				int playerPosition = audio.audioService.getPosition();
				if (playerPosition != -1) {
					audio.progressBar.setProgress(playerPosition);
					Audio50367.access$5600(audio, TimeFormat.format(playerPosition));
				} else {
					audio.progressBar.setProgress(playerPosition);
					Audio50367.access$5600(audio, "0:00");
				}
				if (audio.audioService.isPlaying()) {
					audio.progressBar.postDelayed(audio.progressUpdater, 1000L);
					return;
				}
				return;
			}
			Audio50367 playbackActivity = audio;
			Audio50367.access$3900();
		}
	}
}
