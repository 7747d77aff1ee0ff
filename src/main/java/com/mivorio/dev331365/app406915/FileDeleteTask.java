package com.mivorio.dev331365.app406915;

import android.os.AsyncTask;

import java.io.File;

// Deletes a cached file off the main thread, then tells its callback when the file is gone.
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected final Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected final void onPostExecute(Boolean deleted) {
		if (deleted) callback.onDeleted();
	}
}
