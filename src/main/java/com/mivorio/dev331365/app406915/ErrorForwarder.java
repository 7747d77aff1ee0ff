/*
 * Receives MediaPlayer errors and moves the controller to ERROR. It returns the client's error
 * listener result, or false when none is set, which lets MediaPlayer go on to its completion
 * callback.
 */
package com.mivorio.dev331365.app406915;

import android.media.MediaPlayer;

final class ErrorForwarder implements MediaPlayer.OnErrorListener {
	final PlayerController controller;
	
	ErrorForwarder(PlayerController controller) {
		this.controller = controller;
	}
	
	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		this.controller.setState(PlayerState.ERROR);
		return this.controller.onErrorListener != null ? this.controller.onErrorListener.onError(mp, what, extra) : false;
	}
}
