package com.mivorio.dev331365.app406915;

// Posted a second after playback shows: from then on the progress timer keeps the elapsed time.
final class PositionUpdater implements Runnable {
	final Radio77560 radio;

	PositionUpdater(Radio77560 radio) {
		this.radio = radio;
	}

	public final void run() {
		radio.startProgressTimer();
	}
}
