package com.mivorio.dev331365.app406915;

import android.os.Handler;

// Ticks its listener on the main thread now and then once a second, until stopped.
final class ProgressTimer implements Runnable {
	private final Handler handler = new Handler();
	private final TimerListener listener;

	ProgressTimer(TimerListener listener) {
		this.listener = listener;
	}

	void start() {
		handler.removeCallbacks(this);
		handler.post(this);
	}

	void stop() {
		handler.removeCallbacks(this);
	}

	public final void run() {
		handler.postDelayed(this, 1000L);
		listener.onTick();
	}
}
