/*
 * Immutable holder of the seven values StreamTrackInfoTask parses from a station's status line;
 * every field is final and set once in the constructor.
 */
package com.mivorio.dev331365.app406915;

/** A live station's details, as its server's status line gives them. */
final class StreamInfo {
	/**
	 * An empty title and all zeros. Since one shared instance stands for failure, a reference
	 * comparison with empty() tells it apart from a real reading that happens to be all zeros.
	 */
	private static final StreamInfo EMPTY = new StreamInfo("", 0, 0, 0, 0, 0, 0);

	private final String songTitle;
	private final int status;
	private final int currentListeners;
	private final int uniqueListeners;
	private final int peakListeners;
	private final int maxListeners;
	private final int bitrate;

	/**
	 * The argument order differs from the status line, which puts current listeners first and the
	 * song title last; StreamTrackInfoTask reorders the values to fit.
	 */
	StreamInfo(String songTitle, int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate) {
		this.songTitle = songTitle;
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}

	/** The one instance that stands for "no details". */
	static StreamInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}

	int getStatus() {
		return status;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getBitrate() {
		return bitrate;
	}
}
