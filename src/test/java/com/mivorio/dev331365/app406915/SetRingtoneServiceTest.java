/*
 * Runs SetRingtoneService under Robolectric and judges it by the broadcasts it sends and the
 * default sound it leaves set. Before each test, a receiver starts recording each RINGTONE_SET or
 * ERROR action, with the shared prefix cut off. setAsSound clears that record, starts the service
 * with the track, folder and sound type extras, and gives the host a condition on the record. One
 * test expects a remote track to be copied byte for byte into the alarm sound. The other expects
 * an error, no default sound and no content insert when storage is removed or an asset track can't
 * be read.
 */
package com.mivorio.dev331365.app406915;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public final class SetRingtoneServiceTest {
	/**
	 * Prefix shared by the service's action and extra names; each key is this prefix followed by a
	 * suffix such as ERROR or AUDIO_ITEM.
	 */
	private static final String P = "com.mivorio.dev331365.app406915.SetRingtoneService.";
	private final AndroidHost host = new AndroidHost();
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// Every category on an intent must appear in the filter, so adding the default category
		// lets broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Cutting the prefix turns P + "RINGTONE_SET" into "RINGTONE_SET", the short form
				// the assertions compare against.
				heard.add(intent.getAction().substring(P.length()));
			}
		}, filter);
	}

	private void setAsSound(int type) {
		setAsSound(new AudioItem("http://localhost:8931/files/morning-tune.wav", "Morning", null, TrackType.REMOTE), type);
	}

	private void setAsSound(AudioItem tune, int type) {
		// Clearing first makes heard.get(0) the reply to this start, not to an earlier call in the
		// same test.
		heard.clear();
		app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", tune).putExtra(P + "AUDIO_FOLDER", "")
				.putExtra(P + "RINGTONE_TYPE", type));
		host.runUntil(() -> !heard.isEmpty());
	}

	@Test
	public void aRemoteTrackIsCopiedAndBecomesTheAlarmSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AndroidHost.startStation();
		setAsSound(RingtoneManager.TYPE_ALARM);
		assertEquals("RINGTONE_SET", heard.get(0));
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		try (InputStream copy = app.getContentResolver().openInputStream(alarm)) {
			// The stored copy is expected to equal stubs/files/morning-tune.wav, the file behind
			// the URL that setAsSound passes.
			assertArrayEquals(Files.readAllBytes(new File("stubs/files/morning-tune.wav").toPath()), copy.readAllBytes());
		}
	}

	@Test
	public void withoutExternalStorageOrAReadableTrackNothingIsSetOrLeftAndAnErrorIsBroadcast() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		setAsSound(RingtoneManager.TYPE_RINGTONE);
		assertEquals("ERROR", heard.get(0));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setAsSound(new AudioItem("missing.mp3", "Missing", null, TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);
		assertEquals("ERROR", heard.get(0));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		// An empty insert list shows that the failed attempt added no media row.
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
	}
}
