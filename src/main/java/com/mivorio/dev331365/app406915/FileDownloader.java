/*
 * Download requests queue on the IntentService's single worker thread. onStartCommand sees every
 * intent on the main thread as it arrives, so a CANCEL sets the volatile cancelledUri, and the
 * worker's copy loop checks it between reads. Each request ends in exactly one of DOWNLOADED,
 * CANCELLED or ERROR, built by result().
 */
package com.mivorio.dev331365.app406915;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// Downloads FROM_URI over HTTP to TO_PATH for AudioCacheService, one file at a time, and tells it how it goes
// through the FileDownloader.broadcast.* intents: DOWNLOADING (with PERCENT), DOWNLOADED, CANCELLED, ERROR.
// A CANCEL intent is taken as it comes, so that it stops the download under way for its FROM_URI.
public final class FileDownloader extends IntentService {
	private volatile String cancelledUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, which is how a cancel reaches a download the
		// worker is still running.
		if ("com.mivorio.dev331365.app406915.FileDownloader.action.CANCEL".equals(intent.getAction()))
			cancelledUri = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.FROM_URI");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent.getAction() != null) return; // CANCEL, already taken
		String fromUri = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.TO_PATH");
		File file = new File(toPath);
		// Clears a cancel left over from an earlier request, so a cancel sent before this download
		// began cannot stop it; one that arrives after this line still does.
		cancelledUri = null;
		try {
			// An existing file without OVERWRITE skips the download and is reported DOWNLOADED at
			// once. A cancelled download's partial file is deleted, so it is not taken for a whole
			// one next time.
			if ((!file.exists() || intent.getBooleanExtra("com.mivorio.dev331365.app406915.extra.OVERWRITE", false))
					&& !download(intent, fromUri, file)) {
				file.delete();
				sendBroadcast(result("CANCELLED", fromUri, toPath));
				return;
			}
			sendBroadcast(result("DOWNLOADED", fromUri, toPath).putExtra("com.mivorio.dev331365.app406915.extra.AUTOPLAY",
					intent.getBooleanExtra("com.mivorio.dev331365.app406915.extra.AUTOPLAY", false)));
		} catch (IOException e) {
			file.delete();
			sendBroadcast(result("ERROR", fromUri, toPath).putExtra("com.mivorio.dev331365.app406915.extra.ERROR_MESSAGE",
					e.getMessage()));
		}
	}

	// Returns false when cancelled before the end.
	private boolean download(Intent intent, String fromUri, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			String accept = intent.getStringExtra("com.mivorio.dev331365.app406915.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status other than 200 becomes an IOException, and so an ERROR broadcast.
			if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			// String.valueOf turns a missing Content-Type into "null" so the split cannot throw,
			// and parameters are dropped, e.g. "audio/mpeg; charset=x" gives "audio/mpeg".
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			ArrayList<String> refused = intent.getStringArrayListExtra("com.mivorio.dev331365.app406915.extra.UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(type)) throw new IOException("Unacceptable MIME type " + type);

			// This is -1 when the server sends no length, and then only the first 0% progress is
			// broadcast.
			int length = connection.getContentLength();
			int percent = 0;
			long done = 0;
			sendBroadcast(progress(fromUri, file, percent));
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) != -1; ) {
					// Checked after each read and before its write, so that read's bytes are
					// dropped; false makes the caller delete the file and send CANCELLED.
					if (fromUri.equals(cancelledUri)) return false;
					out.write(buffer, 0, n);
					done += n;
					// A broadcast goes out only when the whole percent changes. With length 2048,
					// the first 1024-byte buffer gives 50 and the second 100. done is a long, so
					// done * 100 does not overflow on large files.
					if (length > 0 && done * 100 / length != percent) {
						percent = (int) (done * 100 / length);
						sendBroadcast(progress(fromUri, file, percent));
					}
				}
			} finally {
				out.close();
			}
			return true;
		} finally {
			connection.disconnect();
		}
	}

	private Intent progress(String fromUri, File file, int percent) {
		return result("DOWNLOADING", fromUri, file.getPath()).putExtra("com.mivorio.dev331365.app406915.extra.PERCENT", percent);
	}

	private static Intent result(String event, String fromUri, String toPath) {
		Intent intent = new Intent("com.mivorio.dev331365.app406915.FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev331365.app406915.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev331365.app406915.extra.TO_PATH", toPath);
		return intent;
	}
}
