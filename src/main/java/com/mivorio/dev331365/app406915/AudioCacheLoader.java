package com.mivorio.dev331365.app406915;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;

// Reads the audio cache index from the app's private file FILENAME (none yet is an empty index), then
// broadcasts AudioCacheLoader.broadcast.LOADED with FILENAME and the index (AUDIO_CACHE), or ERROR.
public final class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.FILENAME");
		Intent result = new Intent("com.mivorio.dev331365.app406915.AudioCacheLoader.broadcast.LOADED");
		// Starts empty, so both a missing file and an unreadable one still send an index.
		AudioCacheMap cache = new AudioCacheMap();
		try {
			InputStream file = openFileInput(fileName);
			try {
				ObjectInputStream in = new ObjectInputStream(file);
				// Anything but a HashMap fails the cast in the constructor and counts as
				// unreadable.
				cache = new AudioCacheMap(in.readObject());
			} finally {
				file.close();
			}
		} catch (FileNotFoundException none) {
			// No index saved yet
		} catch (Exception unreadable) {
			// The empty index still goes out with ERROR, so AUDIO_CACHE is always present.
			result.setAction("com.mivorio.dev331365.app406915.AudioCacheLoader.broadcast.ERROR");
		}
		result.putExtra("com.mivorio.dev331365.app406915.extra.AUDIO_CACHE", cache);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev331365.app406915.extra.FILENAME", fileName);
		sendBroadcast(result);
	}
}
