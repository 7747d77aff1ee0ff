/*
 * Runs on the IntentService worker thread, one intent at a time, and writes the items map as a
 * single serialized object, the form AudioCacheLoader reads back.
 */
package com.mivorio.dev331365.app406915;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

// Writes the audio cache index it is given (AUDIO_CACHE) to the app's private file FILENAME, then
// broadcasts AudioCacheSaver.broadcast.SAVED or ERROR with that FILENAME.
public final class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev331365.app406915.extra.AUDIO_CACHE");
		String event = "SAVED";
		try {
			OutputStream file = openFileOutput(fileName, MODE_PRIVATE);
			try {
				ObjectOutputStream out = new ObjectOutputStream(file);
				// writeTo writes the items map while holding the map's own lock.
				cache.writeTo(out);
				// Closing the object stream flushes its buffered bytes into the file before file
				// is closed.
				out.close();
			} finally {
				file.close();
			}
		} catch (IOException e) {
			// Any write or open failure still sends a broadcast, only with ERROR.
			event = "ERROR";
		}
		Intent result = new Intent("com.mivorio.dev331365.app406915.AudioCacheSaver.broadcast." + event);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev331365.app406915.extra.FILENAME", fileName);
		sendBroadcast(result);
	}
}
