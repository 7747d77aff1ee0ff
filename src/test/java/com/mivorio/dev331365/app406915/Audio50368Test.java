/*
 * Drives Audio50368 from a launcher intent with AudioService and AudioCacheService registered on
 * an AndroidHost, and checks the track list, the playback controls, the seek bar, repeat and
 * shuffle kept over a playlist refresh, track info for local, remote and live tracks, caching and
 * the about dialog. launch records in played each data source the media player is given, each
 * reporting 60000 ms with no preparation delay, so a test can tell which source a tap really
 * played. Rows are read through row, which first idles the main looper for a second so the list
 * has laid out its children. Context menu actions go through choose, which opens the real menu
 * dialog and picks an item by its title rather than by its index.
 */
package com.mivorio.dev331365.app406915;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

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
import java.util.ArrayList;
import java.util.List;

// The fourth audio screen from its launcher entry, with the real playlist, playback and cache services.
@RunWith(RobolectricTestRunner.class)
public class Audio50368Test {
    private static final String TUNE = "http://localhost:8931/files/morning-tune.wav";
    private final AndroidHost host = new AndroidHost();
    /**
     * Sources are appended in the order they are prepared, so the last element is the most recent
     * one.
     */
    private final List<DataSource> played = new ArrayList<>();
    private AudioService service;
    private Audio50368 screen;
    private ActivityController<Audio50368> controller;

    @Before
    public void launch() throws Exception {
        AndroidHost.startStation();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Recording happens inside the provider, which the player asks for media info each
            // time a source is set.
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        host.bindable(AudioCacheService.class);
        service = host.bindable(AudioService.class);
        start();
    }

    private void start() {
        // setClass names the activity directly, so the intent resolves with no manifest lookup.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), Audio50368.class);
        controller = Robolectric.buildActivity(Audio50368.class, launcher).setup();
        screen = controller.get();
        // The tests index rows 0 to 3, so start waits for all four.
        host.runUntil(() -> screen.getListAdapter().getCount() == 4);
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Lookups go through the decor view, so any view in the activity's window can be found by
        // id.
        return text(screen.getWindow().getDecorView(), id);
    }

    private View row(int position) {
        // getChildAt counts laid-out children, so position is used as a child index once the
        // looper has idled.
        idle(1);
        return screen.getListView().getChildAt(position);
    }

    private void tap(int position) {
        // The click passes the row's view and uses its position as the id, then waits until the
        // service plays and its playlist index is that position.
        screen.getListView().performItemClick(row(position), position, position);
        host.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == position);
    }

    private void click(int id, boolean playing) {
        screen.findViewById(id).performClick();
        // Waiting on isPlaying fits pause and stop, which end false, as well as next and prev,
        // which end true.
        host.runUntil(() -> service.isPlaying() == playing);
    }

    // Long-presses the row and picks the item of its context menu.
    private void choose(int position, String title) {
        // The list opens its context menu for the row, shown here as an AlertDialog with a list of
        // items.
        screen.getListView().showContextMenuForChild(row(position));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Each item is compared through String.valueOf, so an item of any type matches by its
            // text.
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no item's text equals the title.
        throw new AssertionError(title + " is not in the menu");
    }

    private View infoDialog() {
        // Right after choose, the latest dialog is still the menu; this waits until the latest one
        // holds title_text, which means the info dialog is up.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void listsItsTracksWithTheStationOfItsPlaylist() {
        String[] titles = {"High Tone", "Low Tone", "Morning Tune", "Stand-in Station"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
        // The station is the last row, and its item carries the station URI.
        assertEquals("http://localhost:8931/station", ((AudioItem) screen.getListAdapter().getItem(3)).getUri());
    }

    @Test
    public void aTappedTrackPlaysWithItsTextButtonsAndElapsedTime() {
        tap(0);
        idle(3);
        assertEquals("High Tone", text(R.id.track_title));
        // Play is GONE and pause VISIBLE while playing; the two buttons swap.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:02", text(R.id.time_current));
        // The playing row shows its current mark.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_current).getVisibility());
    }

    @Test
    public void pausesGoesToTheNextAndPreviousTrackAndStops() {
        tap(0);
        click(R.id.pause, false);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next, true);
        assertEquals("Low Tone", text(R.id.track_title));
        click(R.id.prev, true);
        assertEquals("High Tone", text(R.id.track_title));
        click(R.id.stop, false);
        // After stop, settle lets the screen reset the title and time before they are read.
        host.settle();
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        // Stopped means no pause button.
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void reopenedWhileATrackPlaysItShowsPauseTheTrackAndASeekBarThatFollowsAndSeeks() {
        tap(1);
        screen.onBackPressed();
        // The screen is closed and relaunched while the service keeps playing row 1.
        controller.pause().stop().destroy();
        host.settle();
        start();
        idle(2);
        assertEquals("Low Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        // The bar is updated once a second, so its progress may trail the service position by up
        // to 1000 ms.
        assertEquals("the bar follows each second", service.getPosition(), bar.getProgress(), 1000);
        assertTrue(bar.isEnabled());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.settle();
        // Only whole seconds are compared after the relaunch, since playback may have moved on.
        assertEquals(30, service.getPosition() / 1000);
        screen.findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals(RepeatMode.ONE_TRACK, service.getPlaylist().getRepeatMode());
    }

    @Test
    public void theSeekBarFollowsThePositionAndDraggingItSeeks() {
        tap(1);
        idle(3);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        assertTrue(bar.getProgress() >= 2000);
        // The time label is the bar's progress formatted by TimeFormat.
        assertEquals(TimeFormat.format(bar.getProgress()), text(R.id.time_current));
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.settle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleAreKeptForThePlaylistAndItsRefresh() {
        screen.findViewById(R.id.indicator_repeat_box).performClick();
        screen.findViewById(R.id.indicator_shuffle_box).performClick();
        // The box labels show the modes set by the two clicks.
        assertEquals("Repeat this track", text(R.id.indicator_repeat_box));
        assertEquals("Shuffle on", text(R.id.indicator_shuffle_box));
        tap(0);
        // 61 s passes the 60 s end; with ONE_TRACK repeat, the first row must still be the current
        // track.
        idle(61);
        host.runUntil(() -> service.isPlaying());
        assertEquals("High Tone", service.getCurrentItem().getTitle());
        Playlist before = service.getPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // A refresh replaces the playlist object, so the test waits for a new reference.
        host.runUntil(() -> screen.playlist != before);
        // The new playlist must carry over the repeat and shuffle modes.
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
    }

    @Test
    public void showsTrackInfoOfLocalRemoteAndLiveTracksOrThatItCannot() {
        // Here the remote key is the URI alone, with no header map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TUNE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
        // Row 0 is a local track, whose title and description come from the app.
        choose(0, "Track info");
        assertEquals("High Tone", text(infoDialog(), R.id.title_text));
        assertEquals("A short high tone from the app.", text(infoDialog(), R.id.description_text));
        screen.removeDialog(2); // Robolectric prepares a dialog only when it creates it
        choose(2, "Track info");
        assertEquals("Stand-in Band", text(infoDialog(), R.id.artist_text));
        // Removed again so the next info dialog is created fresh and shows the next track.
        screen.removeDialog(2);
        choose(3, "Track info");
        // The live station row fills shoutcast_text.
        assertTrue(text(infoDialog(), R.id.shoutcast_text).startsWith("The station is on the air."));
        // From here, reading metadata for TUNE throws, so the next info request for row 2 ends in
        // the "Unable to get track info." toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TUNE), new IllegalArgumentException());
        choose(2, "Track info");
        host.runUntil(() -> "Unable to get track info.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aRemoteTrackIsCachedPlayedFromTheCacheAndDeleted() {
        choose(2, "Download to the cache");
        host.runUntil(() -> row(2).findViewById(R.id.row_cached).getVisibility() == View.VISIBLE);
        String path = host.service(AudioCacheService.class).getLocalPath(TUNE);
        tap(2);
        // The last prepared source must be the cached file as a file URI, not the remote URI.
        assertEquals(DataSource.toDataSource("file://" + path), played.get(played.size() - 1));
        choose(2, "Delete from the cache");
        host.runUntil(() -> row(2).findViewById(R.id.row_cached).getVisibility() == View.GONE);
        // Deleting from the cache removes the file from disk as well as the mark.
        assertFalse(new File(path).exists());
    }

    @Test
    public void aboutOpens() {
        shadowOf(screen).clickMenuItem(R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The about dialog is checked by its title.
        assertEquals("About Mivorio Radio", shadowOf(about).getTitle().toString());
    }
}
