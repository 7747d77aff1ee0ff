/*
 * Receives the player's prepared callback and sets the controller to PREPARED first, so a client
 * listener already sees that state. It then calls the client's prepared listener if one is set.
 */
package com.mivorio.dev331365.app406915;

import android.media.MediaPlayer;

final class PreparedForwarder implements MediaPlayer.OnPreparedListener {
	final PlayerController controller;

	PreparedForwarder(PlayerController controller) {
		this.controller = controller;
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		this.controller.setState(PlayerState.PREPARED);
		if (this.controller.onPreparedListener != null)
			this.controller.onPreparedListener.onPrepared(mp);
	}
}
