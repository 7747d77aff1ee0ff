package com.mivorio.dev331365.app406915;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// A playlist kept as JSON, with the time it was written, in a file of the app's private files dir.
// A manager's CANCEL sets state from the main thread while load runs on the manager's worker thread.
final class PlaylistFile {
	volatile TaskState state = TaskState.PENDING;
	long timestamp;
	private Playlist playlist;

	PlaylistFile() {
	}

	PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	// Throws FileNotFoundException where no such file was saved; a file that holds no playlist fails the load.
	void load(Context context, String filename) throws IOException {
		moveTo(TaskState.RUNNING);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final InputStream in = context.openFileInput(filename);
		try {
			final byte[] buffer = new byte[8192];
			for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		if (isCancelled()) {
			return;
		}
		try {
			final JSONObject o = new JSONObject(bytes.toString("UTF-8"));
			timestamp = o.getLong("timestamp");
			playlist = new Playlist(o);
			moveTo(TaskState.FINISHED);
		} catch (JSONException e) {
			moveTo(TaskState.FAILED);
		}
	}

	void save(Context context, String filename) throws IOException {
		moveTo(TaskState.RUNNING);
		final byte[] json;
		try {
			json = playlist.toJson().put("timestamp", System.currentTimeMillis()).toString().getBytes("UTF-8");
		} catch (JSONException e) {
			throw new IOException(e);
		}
		final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(json);
		} finally {
			out.close();
		}
		moveTo(TaskState.FINISHED);
	}

	Playlist readPlaylist(Context context) {
		return playlist;
	}

	// Keeps a cancellation that came in meanwhile.
	private void moveTo(TaskState next) {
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

	boolean isFailed() {
		return state == TaskState.FAILED;
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}
}
