/*
 * Drives the Audio50367 activity under Robolectric as if it were opened from the launcher, with
 * AudioService and AudioCacheService registered on an AndroidHost, and checks playback, seeking,
 * modes, track info, caching and the about dialog. Before each test, startFromTheLauncher starts
 * the station, mounts external storage, has every media source report 60000 ms with no preparation
 * delay, registers both services and launches the screen. The helpers tap, click, choose and
 * infoDialogText act on the screen and then wait on the host for the expected player or dialog
 * state, so the assertions after them read settled values. playFor and cachedMark move the main
 * looper's clock forward so that timed screen updates run.
 */
package com.mivorio.dev331365.app406915;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public final class Audio50367Test {
	/**
	 * The tests expect this to be the URI of list row 2, because the metadata, download and delete
	 * checks look that row up by this exact string.
	 */
	private static final String TUNE = "http://localhost:8931/files/morning-tune.wav";
	/**
	 * JUnit makes a new test instance for each test, so each test gets its own host.
	 */
	private final AndroidHost host = new AndroidHost();
	/**
	 * The controller is kept so tests can pause, stop and destroy the activity, and start replaces
	 * it on each relaunch.
	 */
	private ActivityController<Audio50367> controller;
	private Audio50367 screen;
	/**
	 * Only the setup assigns this, so a relaunched screen is checked against the same service
	 * instance that played before it.
	 */
	private AudioService service;

	@Before
	public void startFromTheLauncher() throws Exception {
		AndroidHost.startStation();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source prepares at once with a 60000 ms duration, so the seek bar's max is 60000,
		// and 35 s of play from 30 s passes the end of the track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The cache service is registered before launch, and start waits for the screen's
		// cacheService to be set.
		host.bindable(AudioCacheService.class);
		service = host.bindable(AudioService.class);
		start();
	}

	private void start() {
		// setup() runs the activity through create, start and resume, so the screen binds its
		// services right away.
		controller = Robolectric.buildActivity(Audio50367.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), Audio50367.class))).setup();
		screen = controller.get();
		// The tests index rows 0 to 4 and use cacheService right after start, so start waits for
		// five rows and the bound cache service.
		host.runUntil(() -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 5 && screen.cacheService != null);
	}

	private int cachedMark(int row) {
		// One second of main-looper time lets the rows lay out and the cached mark update; the
		// result is VISIBLE, INVISIBLE or GONE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return screen.getListView().getChildAt(row).findViewById(R.id.row_cached).getVisibility();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void tap(int row, PlayerState until) {
		shadowOf(screen.getListView()).performItemClick(row);
		// The wait uses the service's player state, not the screen, so the views are read only
		// after playback has reached that state.
		host.runUntil(() -> service.getPlayerState() == until);
	}

	private void click(int id, PlayerState until) {
		screen.findViewById(id).performClick();
		host.runUntil(() -> service.getPlayerState() == until);
	}

	private void playFor(int millis) {
		// This moves only the main looper's virtual clock; after 2500 ms the test expects "0:02",
		// so the label drops the part-second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	// The context menu of a row, as a long press builds it.
	private ContextMenuBuilder contextMenu(int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The target view is null, and both position and id are the row, so only these tell the
		// screen which track was pressed.
		screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
		return menu;
	}

	private void choose(ContextMenuBuilder menu, int index) {
		// By the tests' use, item 0 is track info and item 1 toggles the cache.
		screen.onContextItemSelected(menu.getItem(index));
		host.settle();
	}

	private String infoDialogText(int id) {
		// The screen flags its info dialog once shown; the dialog is then fetched under id 2, the
		// id it is registered with.
		host.runUntil(() -> screen.infoDialogShown);
		return ((TextView) shadowOf(screen).getDialogById(2).findViewById(id)).getText().toString();
	}

	@Test
	public void aTappedTrackPlaysWithItsTitleButtonsAndElapsedTimeThenPausesAndStops() {
		// Row 4 is the live stream; later tests use it to check that seeking is disabled.
		assertEquals("Stand-in Station", ((AudioItem) screen.getListAdapter().getItem(4)).getTitle());
		assertTrue(((AudioItem) screen.getListAdapter().getItem(4)).getTrackType().isLiveStream());
		tap(1, PlayerState.Playing);
		assertEquals("Dusk Chime", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		playFor(2500);
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.pause, PlayerState.Paused);
		assertTrue(shown(R.id.play));
		playFor(500);
		// Two reads 500 ms apart must differ, so the paused time label blinks; it may start in
		// either phase, so only the change is checked.
		boolean blink = shown(R.id.time_current);
		playFor(500);
		assertTrue(blink != shown(R.id.time_current));

		click(R.id.stop, PlayerState.Stopped);
		// Stopping clears the title and resets the label to "0:00", shown and not left mid-blink.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.time_current));
	}

	@Test
	public void reopenedWhileATrackPlaysItShowsPauseTheTrackASeekBarThatSeeksAndResumesTheTrackThePlayerMovesOnTo() {
		tap(2, PlayerState.Playing);
		// The activity is closed and relaunched while the service keeps playing row 2.
		screen.onBackPressed();
		controller.pause().stop().destroy();
		host.settle();
		start();
		host.settle();
		assertEquals("Morning Tune", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		// A user-driven progress change of 30000 must move the service to exactly 30000 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		host.settle();
		assertEquals(30000, service.getPosition());
		screen.findViewById(R.id.indicator_repeat_box).performClick();
		// One click on the repeat box sets ONE_TRACK.
		assertEquals(RepeatMode.ONE_TRACK, service.getPlaylist().getRepeatMode());

		screen.findViewById(R.id.indicator_repeat_box).performClick();
		screen.findViewById(R.id.indicator_repeat_box).performClick();
		// Two more clicks take the mode off ONE_TRACK; 35 s from the 30 s position passes the 60 s
		// end, and the player must move on to row 3.
		playFor(35000);
		assertEquals("Evening Tune", text(R.id.track_title));
		click(R.id.pause, PlayerState.Paused);
		int position = service.getPosition();
		click(R.id.play, PlayerState.Playing);
		assertEquals("Evening Tune", service.getCurrentItem().getTitle());
		// Pausing then playing must resume from the same point and not restart; position is above
		// zero because playback had advanced.
		assertTrue(service.getPosition() >= position && position > 0);
		assertEquals(View.VISIBLE, screen.getListView().getChildAt(3).findViewById(R.id.row_current).getVisibility());
		// The previous row's current mark becomes INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, screen.getListView().getChildAt(2).findViewById(R.id.row_current).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveThroughTheList() {
		tap(0, PlayerState.Playing);
		// Each click waits for Playing again, since a skip restarts playback on the new track.
		click(R.id.next, PlayerState.Playing);
		assertEquals("Dusk Chime", text(R.id.track_title));
		click(R.id.prev, PlayerState.Playing);
		assertEquals("Dawn Chime", text(R.id.track_title));
	}

	@Test
	public void theSeekBarFollowsThePositionAndDraggingItSeeks() {
		tap(2, PlayerState.Playing);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The bar's max is the 60000 ms duration from the media info provider.
		assertEquals(60000, bar.getMax());
		playFor(3500);
		// After 3500 ms the progress is in the 3000s, which is 3 whole seconds.
		assertEquals(3, bar.getProgress() / 1000);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		host.settle();
		assertEquals(30000, service.getPosition());
		assertEquals("0:30", text(R.id.time_current));

		tap(4, PlayerState.Playing);
		// Tapping the live stream row must disable the same seek bar.
		assertFalse("a live stream does not seek", bar.isEnabled());
	}

	@Test
	public void shuffleAndRepeatAreKeptForTheNextStart() {
		tap(0, PlayerState.Playing);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		// Menu items change the service's playlist right away, so they are checked there before
		// the relaunch.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(PlaylistMode.SHUFFLE, service.getPlaylist().getPlaylistMode());
		assertEquals(RepeatMode.ALL_TRACKS, service.getPlaylist().getRepeatMode());

		controller.pause().stop().destroy();
		host.settle();
		start();
		// A fresh activity reads the modes back into its own playlist field.
		assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
	}

	@Test
	public void trackInfoOfALocalAndARemoteTrackAndItsFailure() {
		// Data sources set from a file descriptor are keyed as "asset", so the artist added under
		// that key is what row 0, a local track, reports.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Ann");
		// The remote key carries an empty header map, matching a data source set from a URI
		// together with headers.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TUNE, new HashMap<>()), METADATA_KEY_ARTIST, "Bob");
		choose(contextMenu(0), 0);
		assertEquals("Ann", infoDialogText(R.id.artist_text));
		assertEquals("Dawn Chime", infoDialogText(R.id.title_text));
		((AlertDialog) shadowOf(screen).getDialogById(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		screen.removeDialog(2); // Robolectric prepares a dialog only when it creates it
		// Row 2 is the remote TUNE track, whose artist is keyed separately.
		choose(contextMenu(2), 0);
		assertEquals("Bob", infoDialogText(R.id.artist_text));
		assertEquals("A tune from the web; it can be kept in the cache.", infoDialogText(R.id.description_text));

		// A "getting track info" dialog restored after the screen turned no longer knows its track.
		screen.showDialog(3);
		host.settle();
		// A restored progress dialog with no track is not kept, and the screen shows a toast
		// instead.
		assertFalse(shadowOf(screen).getDialogById(3) != null);
		assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRemoteTrackIsDownloadedShownAsCachedPlayedFromTheCacheAndDeleted() {
		ContextMenuBuilder menu = contextMenu(2);
		// Item 1's title shows the row's cache state and switches between download and delete.
		assertEquals("Download to the cache", menu.getItem(1).getTitle());
		choose(menu, 1);
		// The row's cached mark shows only once the download is done and the list has refreshed.
		host.runUntil(() -> screen.cacheService.isDownloaded(TUNE) && cachedMark(2) == View.VISIBLE);
		menu = contextMenu(2);
		assertEquals("Delete from the cache", menu.getItem(1).getTitle());

		tap(2, PlayerState.Playing);
		// Once cached, playback uses the local file, so the service is not streaming.
		assertFalse("played from its cached file", service.isStreaming());

		// The path is taken before deleting so the file can be checked afterwards.
		File cached = new File(screen.cacheService.getLocalPath(TUNE));
		// The menu built while the track was cached is reused, so item 1 is still delete.
		choose(menu, 1);
		host.runUntil(() -> !cached.exists() && cachedMark(2) == View.GONE);
		assertEquals("Download to the cache", contextMenu(2).getItem(1).getTitle());
	}

	@Test
	public void aboutOpens() {
		shadowOf(screen).clickMenuItem(R.id.about);
		// The latest dialog must be the about dialog, and it must be showing.
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
	}
}
