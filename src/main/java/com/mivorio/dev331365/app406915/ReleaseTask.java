/*
 * Runnable that releases one MediaPlayer on whatever thread runs it. It drops its reference after
 * release, so running it again does nothing.
 */
package com.mivorio.dev331365.app406915;

import android.media.MediaPlayer;

final class ReleaseTask implements Runnable {
	private MediaPlayer player;
	
	ReleaseTask(MediaPlayer player) {
		this.player = player;
	}
	
	@Override
	public final void run() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
	}
	
}
