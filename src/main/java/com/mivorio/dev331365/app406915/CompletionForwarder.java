/*
 * Receives the MediaPlayer's completion callback, marks the controller PLAYBACK_COMPLETED first so
 * a client listener already sees that state, then passes the event on if a listener is set.
 */
package com.mivorio.dev331365.app406915;

import android.media.MediaPlayer;

final class CompletionForwarder implements MediaPlayer.OnCompletionListener {
	final PlayerController controller;

	CompletionForwarder(PlayerController controller) {
		this.controller = controller;
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		this.controller.setState(PlayerState.PLAYBACK_COMPLETED);
		if (this.controller.onCompletionListener != null)
			this.controller.onCompletionListener.onCompletion(mp);
	}
}
