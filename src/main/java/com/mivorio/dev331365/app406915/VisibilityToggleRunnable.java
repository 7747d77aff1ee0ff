/*
 * Toggles the Audio50367 blink view between visible and invisible on each run, keeping the next
 * state in blinkVisible.
 */
package com.mivorio.dev331365.app406915;

import android.view.View;

final class VisibilityToggleRunnable implements Runnable {
	final Audio50367 audio;

	VisibilityToggleRunnable(Audio50367 audio) {
		this.audio = audio;
	}

	public final void run() {
		if (audio.blinkView != null) {
			// The flag gives the state to apply now and is inverted afterwards; a null view leaves
			// the flag unchanged.
			if (audio.blinkVisible) {
				audio.blinkView.setVisibility(View.VISIBLE);
			} else {
				audio.blinkView.setVisibility(View.INVISIBLE);
			}
			audio.blinkVisible = !audio.blinkVisible;
		}
	}
}
