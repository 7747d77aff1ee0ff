package com.mivorio.dev331365.app406915;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

// Builds a playlist from the four parallel track arrays (files, titles, descriptions, types). A track of type
// "playlist" is a .pls/.m3u at a URL: build() fetches it and adds each of its entries as a live stream, so the
// managers run it in the background and can cancel it. build() returns null when a fetch fails or is cancelled.
final class PlaylistExpander {
	private final Playlist playlist;
	private String[] files;
	private String[] titles;
	private String[] descriptions;
	private String[] types;
	/**
	 * Both fields are volatile because cancel() runs on the main thread while build() runs on a
	 * worker.
	 */
	private volatile TaskState state = TaskState.PENDING;
	private volatile HttpURLConnection connection;

	PlaylistExpander(String id, String title) {
		playlist = new Playlist(id, title);
	}

	// The screen's side: the playlist is named by setBaseName.
	PlaylistExpander(Context context) {
		this(null, null);
	}

	// "Folder/name": the id of the playlist; its folder holds the playlist's asset tracks.
	PlaylistExpander setBaseName(String baseName) {
		playlist.id = baseName;
		// The title is the part after the last '/': "Rock/Hits" gives "Hits", and no slash gives
		// the whole name. baseName must not be null.
		playlist.title = baseName.substring(baseName.lastIndexOf('/') + 1);
		return this;
	}

	PlaylistExpander setResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		final Resources resources = context.getResources();
		return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
	}

	/**
	 * The arrays are parallel: titles, descriptions and types must each be at least as long as
	 * files.
	 */
	PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.types = types;
		return this;
	}

	PlaylistExpander setTracks(List<AudioItem> tracks) {
		// The tracks are appended, and build() adds the array tracks after them.
		playlist.items.addAll(tracks);
		return this;
	}

	PlaylistExpander setLoadMode(PlaylistLoadMode mode) {
		playlist.loadMode = mode;
		return this;
	}

	PlaylistExpander setPlaylistMode(PlaylistMode mode) {
		playlist.playlistMode = mode;
		return this;
	}

	PlaylistExpander setRepeatMode(RepeatMode mode) {
		playlist.repeatMode = mode;
		return this;
	}

	PlaylistExpander setCurrentIndex(int index) {
		playlist.currentIndex = index;
		return this;
	}

	PlaylistExpander setOwner(String owner) {
		playlist.owner = owner;
		return this;
	}

	PlaylistExpander setDescription(String description) {
		playlist.description = description;
		return this;
	}

	PlaylistExpander setArtwork(String artwork) {
		playlist.artwork = artwork;
		return this;
	}

	PlaylistExpander setAuthor(String author) {
		playlist.author = author;
		return this;
	}

	PlaylistExpander setOptions(String options) {
		playlist.options = options;
		return this;
	}

	PlaylistExpander setSettings(String settings) {
		playlist.settings = settings;
		return this;
	}

	Playlist build() {
		moveTo(TaskState.RUNNING);
		for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
			// Locale.US keeps the upper-casing independent of the device language. A type with no
			// matching constant makes valueOf throw.
			final TrackType type = TrackType.valueOf(types[i].toUpperCase(Locale.US));
			if (type != TrackType.PLAYLIST) {
				playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
			} else if (!fetch(files[i], titles[i], descriptions[i])) {
				moveTo(TaskState.FAILED);
				return null;
			}
		}
		moveTo(TaskState.FINISHED);
		// After a cancel, moveTo left the state at CANCELLED, so the partial playlist is dropped.
		return isCancelled() ? null : playlist;
	}

	// Adds the stream URLs of a .pls ("FileN=url") or .m3u (one URL a line) under the station's title.
	private boolean fetch(String url, String title, String description) {
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				final BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				// Cancellation is checked before every line.
				for (String line; !isCancelled() && (line = in.readLine()) != null; ) {
					line = line.trim();
					if (line.startsWith("File") && line.indexOf('=') > 0) {
						line = line.substring(line.indexOf('=') + 1);
					} else if (line.startsWith("#") || !line.contains("://")) {
						continue;
					}
					playlist.items.add(new AudioItem(line, title, description, TrackType.STREAM));
				}
			} finally {
				connection.disconnect();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	// A manager cancels from the main thread while build() runs on its worker thread: a fetch still
	// waiting for the station is cut off.
	void cancel() {
		state = TaskState.CANCELLED;
		// A local copy is taken so that the field cannot become null between the check and the
		// disconnect.
		final HttpURLConnection fetching = connection;
		if (fetching != null) {
			fetching.disconnect();
		}
	}

	private void moveTo(TaskState next) {
		// CANCELLED is final: later moves are ignored, so isCancelled stays true.
		if (state != TaskState.CANCELLED) {
			state = next;
		}
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}
}
