/*
 * Runnable that copies the service's playback position into the seek bar and position text. While
 * the service reports playing, it reposts itself on the bar every second, so the loop ends by
 * itself when playback halts.
 */
package com.mivorio.dev331365.app406915;

final class Audio50366ProgressUpdateRunnable implements Runnable
{
	private final Audio50366 activity;
	
	Audio50366ProgressUpdateRunnable(Audio50366 activity) {
		this.activity = activity;
	}
	
	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int currentPosition = activity.audioService.getPosition();
				if (currentPosition != -1) {
					activity.seekBar.setProgress(currentPosition);
					String time = TimeFormat.format(currentPosition);
					activity.setPositionText(time);
				} else {
					activity.seekBar.setProgress(currentPosition);
					activity.setPositionText("0:00");
				}
				// Keep updating once per second while playing
				if (activity.audioService.isPlaying()) {
					// The runnable posted is activity.progressUpdater rather than this, so the
					// loop continues only while that field holds this runnable.
					activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
				}
			} else {
				Audio50366.logDebug();
			}
		}
	}
}
