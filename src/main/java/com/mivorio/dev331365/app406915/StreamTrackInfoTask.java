package com.mivorio.dev331365.app406915;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live station's details from the SHOUTcast status page /7.html on its stream's host and port:
 * current listeners, status, peak, max, unique listeners, bitrate, song title.
 */
final class StreamTrackInfoTask extends TrackInfoTask<String, StreamInfo> {
	private final StreamInfoListener listener;

	StreamTrackInfoTask(StreamInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected final StreamInfo doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
			// SHOUTcast answers a player with the stream itself, and a browser with the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String[] values = Html.fromHtml(reader.readLine()).toString().trim().split(",", 7);
				return new StreamInfo(values[6], Integer.parseInt(values[1]), Integer.parseInt(values[0]), Integer.parseInt(values[4]),
						Integer.parseInt(values[2]), Integer.parseInt(values[3]), Integer.parseInt(values[5]));
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			return StreamInfo.empty();
		}
	}

	@Override
	protected final void onPostExecute(StreamInfo streamInfo) {
		listener.onStreamInfoLoaded(streamInfo);
	}
}
