package com.mivorio.dev331365.app406915;

// On each tick: the time the station has been playing, or, once it no longer plays, the timer stops.
final class TimerListener {
	final Radio77560 radio;

	TimerListener(Radio77560 radio) {
		this.radio = radio;
	}

	void onTick() {
		if (radio.audioService != null && radio.audioService.isPlaying()) {
			radio.setElapsedTime(TimeFormat.format(radio.audioService.getPosition()));
		} else {
			radio.stopProgressTimer();
		}
	}
}
