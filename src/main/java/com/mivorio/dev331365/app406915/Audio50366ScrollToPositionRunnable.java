/*
 * Runnable that scrolls a ScrollView to the Audio50366 scrollPosition value read when it runs, not
 * when it is built.
 */
package com.mivorio.dev331365.app406915;

import android.widget.ScrollView;

final class Audio50366ScrollToPositionRunnable implements Runnable {
	final Audio50366 audio;
	final ScrollView scrollView;

	Audio50366ScrollToPositionRunnable(Audio50366 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}

	public final void run() {
		// The horizontal offset is always 0; only the vertical position is restored.
		scrollView.scrollTo(0, audio.scrollPosition);
	}
}
