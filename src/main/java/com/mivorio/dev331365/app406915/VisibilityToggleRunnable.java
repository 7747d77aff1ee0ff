package com.mivorio.dev331365.app406915;

final class VisibilityToggleRunnable implements Runnable {
	final Audio50367 audio;

	VisibilityToggleRunnable(Audio50367 audio) {
		this.audio = audio;
	}

	public final void run() {
		if (audio.blinkView != null) {
			if (audio.blinkVisible) {
				audio.blinkView.setVisibility(0);
			} else {
				audio.blinkView.setVisibility(4);
			}
			audio.blinkVisible = !audio.blinkVisible;
		}
	}
}
