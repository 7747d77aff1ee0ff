package com.mivorio.dev331365.app406915;

final class TimeFormat {
	// m:ss of a playback position in milliseconds, as the screens show elapsed time ("0:00" at the start)
	static String format(int millis) {
		int seconds = millis / 1000;
		return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
	}
}
