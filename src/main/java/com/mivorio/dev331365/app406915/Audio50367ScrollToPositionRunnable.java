/*
 * Runnable that scrolls a ScrollView to the Audio50367 scrollPosition value read at run time, with
 * x fixed at 0.
 */
package com.mivorio.dev331365.app406915;

import android.widget.ScrollView;

final class Audio50367ScrollToPositionRunnable implements Runnable {
	final Audio50367 audio;
	final ScrollView scrollView;

	Audio50367ScrollToPositionRunnable(Audio50367 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}

	public final void run() {
		this.scrollView.scrollTo(0, this.audio.scrollPosition);
	}
}
