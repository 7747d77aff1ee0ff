/*
 * Drives AudioService through its start intents under Robolectric and checks the broadcasts it
 * sends for three remote tracks whose playback the media player shadow fakes. Setup registers a
 * receiver that records state names and error messages in arrival order. It also gives each URL
 * one minute of fake media and binds the cache and audio services before handing the service the
 * playlist. send issues commands, and hear runs the host until the expected broadcasts have
 * arrived, compares them exactly and clears the list, so each hear checks only what happened since
 * the previous one. Advancing the main looper's clock moves playback forward.
 */
package com.mivorio.dev331365.app406915;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public final class AudioServiceTest {
	/**
	 * Prefix shared by the service's action, broadcast and extra names; every key below is built
	 * by appending to it.
	 */
	private static final String P = "com.mivorio.dev331365.app406915.";
	private static final String[] TITLES = { "Morning", "Evening", "Night" };
	private final AndroidHost host = new AndroidHost();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcast payloads in arrival order: the state name, or the error message when a broadcast
	 * carries no state extra.
	 */
	private final List<String> heard = new ArrayList<>();
	private final Playlist playlist = new Playlist("Tunes/tunes", "Tunes");
	/**
	 * The fake media for each title, kept so a test can schedule an error on one of them.
	 */
	private final ShadowMediaPlayer.MediaInfo[] media = new ShadowMediaPlayer.MediaInfo[TITLES.length];
	private AudioCacheService cache;
	private AudioService service;

	@Before
	public void bindWithThreeTunes() {
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.ERROR");
		// Every category of an intent must appear in the filter for it to match, so this lets
		// broadcasts that carry the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra(P + "extra.STATE");
				heard.add(state != null ? state : intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
			}
		}, filter);
		for (int i = 0; i < TITLES.length; i++) {
			String url = "http://localhost:8931/files/" + TITLES[i] + ".wav";
			// Sixty seconds long with no preparation delay, so one minute of looper time plays a
			// track to its end.
			media[i] = new ShadowMediaPlayer.MediaInfo(60000, 0);
			// Registers the URL with the media player shadow, so a player given this item's URI
			// gets this fake media; the URL and the item's URI must be the same string.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), media[i]);
			playlist.items.add(new AudioItem(url, TITLES[i], null, TrackType.REMOTE));
		}
		cache = host.bindable(AudioCacheService.class);
		service = host.bindable(AudioService.class);
		service.setPlaylist(playlist);
	}

	private void send(String action, int index) {
		// Every command carries a track index extra; the tests pass 0 for pause, stop, next and
		// previous.
		app.startService(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
	}

	// Runs until the broadcasts heard since the last call are the expected ones.
	private void hear(String... expected) {
		// Waits for at least as many broadcasts as expected, then settles, so a late extra
		// broadcast makes the exact comparison fail instead of leaking into the next hear.
		host.runUntil(() -> heard.size() >= expected.length);
		host.settle();
		assertEquals(Arrays.asList(expected), heard);
		heard.clear();
	}

	private void playToTheEnd() {
		// One minute of looper time reaches the end of a sixty-second track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
	}

	@Test
	public void aTrackPlayedByIntentIsPreparedThenPlays() {
		// Index 1 is Evening, so the checks below show the index reached both the service and the
		// playlist.
		send(service.getPlayAction(), 1);
		hear("Preparing", "Playing");
		assertEquals("Evening", service.getCurrentItem().getTitle());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(PlayerState.Playing, playlist.getPlayerState());
	}

	@Test
	public void pausedTrackResumesOnPlayAndStopsOnStop() {
		send(service.getPlayAction(), 0);
		hear("Preparing", "Playing");
		// Pause, play and stop are sent back to back, and their three broadcasts arrive in the
		// order sent.
		send(service.getPauseAction(), 0);
		send(service.getPlayAction(), 0);
		send(service.getStopAction(), 0);
		hear("Paused", "Playing", "Stopped");
		// After stop the service reports position -1 yet is not idle.
		assertEquals(-1, service.getPosition());
		assertFalse(service.isIdle());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() {
		send(service.getPlayAction(), 0);
		// Next is sent right after play, so the expected broadcasts are two Preparing and then one
		// Playing, for the second track.
		send(service.getNextAction(), 0);
		hear("Preparing", "Preparing", "Playing");
		assertEquals("Evening", service.getCurrentItem().getTitle());
		send(service.getPreviousAction(), 0);
		hear("Preparing", "Playing");
		assertEquals("Morning", service.getCurrentItem().getTitle());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		// With one-track repeat, the end of track 2 prepares the same index again.
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 2);
		hear("Preparing", "Playing");
		playToTheEnd();
		hear("Preparing", "Playing");
		assertEquals(2, playlist.getCurrentIndex());
		// With repeat all, the end of the last track wraps to index 0.
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		playToTheEnd();
		hear("Preparing", "Playing");
		assertEquals(0, playlist.getCurrentIndex());
		// With repeat off, playing the last track to its end gives only Stopped.
		service.setRepeatMode(RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		hear("Preparing", "Playing");
		playToTheEnd();
		hear("Stopped");
	}

	@Test
	public void anErrorOfTheMediaEngineIsBroadcast() {
		// The shadow raises a server-died error one second in; the service answers with Stopped,
		// then an error message naming the title.
		media[0].scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		send(service.getPlayAction(), 0);
		hear("Preparing", "Playing");
		playToTheEnd();
		hear("Stopped", "Unable to play Morning.");
	}

	@Test
	public void aDownloadedTrackPlaysFromTheCacheWhereItWasLeftAndKeepsItsPosition() {
		String uri = playlist.getTrackKey(0);
		// The entry gets a local path, is marked cached and has a saved position of 20000 ms; the
		// file URI for that path is registered next, so playback can come from the local copy.
		cache.setLocalPath(uri, "/cache/morning.wav");
		cache.setCached(uri, true);
		cache.savePosition(uri, 20000);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:///cache/morning.wav"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// With auto-resume on, playback starts from the saved 20000 ms.
		service.setAutoResume(true);
		send(service.getPlayAction(), 0);
		hear("Preparing", "Playing");
		assertFalse(service.isStreaming());
		// Five seconds of looper time past 20000 gives 25000, which pause writes back to the cache
		// entry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		send(service.getPauseAction(), 0);
		hear("Paused");
		assertEquals(25000, cache.getCacheItem(uri).position);
	}
}
