package com.mivorio.dev331365.app406915;

import android.widget.ScrollView;

// Puts the track info back where it was scrolled to before the screen was recreated.
final class Radio77560ScrollToPositionRunnable implements Runnable {
	final Radio77560 radio;
	final ScrollView scrollView;

	Radio77560ScrollToPositionRunnable(Radio77560 radio, ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}

	public final void run() {
		// Only the saved vertical offset is restored; the horizontal offset is always 0.
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
