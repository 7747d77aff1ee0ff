/*
 * Handles each request on the IntentService's worker thread. It reads the item, folder and type
 * extras, then streams the track into a new media-store audio entry whose folder and flags follow
 * the type, and makes that entry the default sound for the type. A broadcast always follows once
 * the work ends without a runtime exception. It is ERROR unless every step succeeded: an
 * IOException only leaves the result at ERROR, and storage that is not ready skips the work
 * entirely.
 */
package com.mivorio.dev331365.app406915;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Copies a track (an asset of the playlist's folder, or a file at a URL) into the media store on external storage
// and makes it the default ringtone, notification or alarm sound; broadcasts RINGTONE_SET, or ERROR.
public final class SetRingtoneService extends IntentService {
	/**
	 * Prefixes both the extras' keys and the two result actions, e.g. PREFIX + "RINGTONE_SET".
	 */
	private static final String PREFIX = "com.mivorio.dev331365.app406915.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A request without a type extra sets the ringtone.
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "ERROR";
		if (DeviceState.isStorageReady()) {
			try {
				// An asset path is folder + "/" + uri when the folder is non-empty, e.g. "tunes"
				// and "a.ogg" give "tunes/a.ogg". A null or empty folder uses the uri alone; any
				// other item is opened as a URL.
				final InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri())
						: new URL(item.getUri()).openStream();
				try {
					final ContentValues values = new ContentValues();
					// The last path segment becomes the display name, e.g. "a.ogg" for a uri
					// ending in "/x/a.ogg".
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.getUri()).getLastPathSegment());
					values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
					// Alarm and notification get their own standard folders; every other type
					// value goes to Ringtones.
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
							: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
					// For the three known types exactly one of these flags is true; any other type
					// value sets none.
					values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
					values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
					final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					// copy closes the output stream itself; the input stream is closed by the
					// finally below.
					copy(in, getContentResolver().openOutputStream(uri));
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					result = "RINGTONE_SET";
				} finally {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Receivers match on the prefixed action with the default category.
		sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Copies in 8192-byte chunks until read returns -1. Only out is closed here, even when a read
	 * or write throws.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
