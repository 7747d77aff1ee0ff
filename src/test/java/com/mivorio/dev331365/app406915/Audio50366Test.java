/*
 * Drives the Audio50366 screen and the real AudioService it binds, through AndroidHost and the
 * local server on port 8931. It checks the list, the playback buttons and time, seeking, repeat
 * and shuffle, track info, caching and errors. Unlike Audio50365Test, it keeps the player returned
 * by bindable so it can assert on it directly. It also advances the main clock in whole seconds
 * with idle, and it reads menus and dialogs through small helpers. Each step that hands work to a
 * service is followed by settle or runUntil, so the asserted state has already arrived.
 */
package com.mivorio.dev331365.app406915;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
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
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public final class Audio50366Test {
    /**
     * Morning Tune on the local server; it is the key of its cache entry and of its metadata.
     */
    private static final String TUNE = "http://localhost:8931/files/morning-tune.wav";
    private final AndroidHost host = new AndroidHost();
    /**
     * The same instance the screen binds to, since bindable hands that instance's binder to every
     * bind.
     */
    private AudioService player;
    private Audio50366 screen;
    private ActivityController<Audio50366> controller;

    @Before
    public void launch() throws Exception {
        AndroidHost.startStation();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every track lasts a minute; an asset's descriptor is known to the media engine as "asset".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every asset's descriptor maps to the one key "asset", so metadata registered under that
        // key applies to any asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        host.bindable(AudioCacheService.class);
        player = host.bindable(AudioService.class);
        screen = start();
    }

    private Audio50366 start() {
        controller = Robolectric.buildActivity(Audio50366.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Audio50366 a = controller.get();
        // Ready once the screen plays from its own playlist and its cache service is bound; settle
        // then drains whatever work remains.
        host.runUntil(() -> a.isPlayingThisPlaylist() && a.cacheService != null);
        host.settle();
        return a;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void play(int position) {
        // Calls the list's click listener directly with no row view, then waits for the player to
        // start.
        screen.getListView().performItemClick(null, position, position);
        host.runUntil(player::isPlaying);
        host.settle();
    }

    private void idle(int seconds) {
        // The extra 100 ms lets the tick due exactly at the last second run, e.g. idle(3) advances
        // 3100 ms and the time reads "0:03".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 100));
        host.settle();
    }

    private int cachedMark(int position) {
        // The laid-out child row is read, so a second of idling first gives the rows time to be
        // refreshed.
        idle(1);
        return screen.getListView().getChildAt(position).findViewById(R.id.row_cached).getVisibility();
    }

    private Menu menu(int position) {
        Menu menu = new ContextMenuBuilder(screen);
        // Built by hand and filled by the screen itself, as a long press on that row would.
        screen.onCreateContextMenu((ContextMenuBuilder) menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
        return menu;
    }

    private List<String> titles(int position) {
        List<String> titles = new ArrayList<>();
        Menu menu = menu(position);
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private void choose(int position, String title) {
        Menu menu = menu(position);
        for (int i = 0; i < menu.size(); i++) {
            // A title that matches no item selects nothing.
            if (menu.getItem(i).getTitle().toString().equals(title)) screen.onContextItemSelected(menu.getItem(i));
        }
        host.settle();
    }

    private String info(int position, int id) {
        choose(position, "Track info");
        host.runUntil(() -> screen.trackInfoShowing);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(id)).getText().toString();
        // Closes the dialog with its positive button, then checks that the flag drops, so the next
        // call waits for a new dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(screen.trackInfoShowing);
        return text;
    }

    @Test
    public void theTracksAreListedAndATappedOnePlaysWithItsTitleButtonsAndTime() {
        assertEquals(5, screen.getListAdapter().getCount());
        assertEquals("Evening Tune", ((AudioItem) screen.getListAdapter().getItem(3)).getTitle());
        play(1);
        assertEquals("Night Fall", text(R.id.track_title));
        // While playing, play is GONE rather than merely invisible.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        idle(3);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void reopenedWhileATrackPlaysItShowsPauseTheTrackAndItsTimeAndItsModesReachThePlayer() {
        play(1);
        // Back and destroy end the screen but leave the service playing; start then binds a new
        // screen to it.
        screen.onBackPressed();
        controller.pause().stop().destroy();
        host.settle();
        screen = start();
        assertEquals("Night Fall", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        idle(2);
        assertTrue(screen.seekBar.isEnabled());
        // Compared in whole seconds after two seconds of play.
        assertEquals(player.getPosition() / 1000, screen.seekBar.getProgress() / 1000);
        click(R.id.indicator_repeat_box);
        // A minute on, the 60 s track has ended and, with repeat on, starts again rather than
        // moving on.
        idle(60);
        assertEquals("the track is played again", "Night Fall", player.getCurrentItem().getTitle());
    }

    @Test
    public void pauseStopPreviousAndNextDriveThePlayer() {
        play(1);
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("the time blinks while paused", View.INVISIBLE, screen.blinkView.getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, screen.blinkView.getVisibility());
        click(R.id.next);
        // Next starts the following track; the test waits for it to play before reading its title.
        host.runUntil(player::isPlaying);
        assertEquals("Morning Tune", text(R.id.track_title));
        click(R.id.prev);
        // Two steps back from Morning Tune at position 2 reach First Light at position 0.
        click(R.id.prev);
        host.runUntil(player::isPlaying);
        assertEquals("First Light", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("", text(R.id.track_title));
        // Stopping also resets the time text to "0:00".
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void theSeekBarFollowsThePositionDraggingItSeeksAndALiveStreamCannotSeek() {
        SeekBar bar = screen.seekBar;
        play(0);
        assertEquals(60000, bar.getMax());
        idle(2);
        // idle(2) moves the clock 2100 ms, which is 2 in whole seconds.
        assertEquals(2, bar.getProgress() / 1000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.settle();
        // Exactly 30000, because the clock has not moved since the seek.
        assertEquals(30000, player.getPosition());
        assertEquals("0:30", text(R.id.time_current));
        play(4);
        // Playing the live stream at position 4 leaves the bar disabled.
        assertFalse(bar.isEnabled());
    }

    @Test
    public void repeatAndShuffleAreKeptForTheReloadedPlaylist() {
        // Both modes are set before anything plays; the player then takes the playlist that
        // carries them.
        click(R.id.indicator_shuffle_box);
        click(R.id.indicator_repeat_box);
        assertEquals("Shuffle on", text(R.id.indicator_shuffle_box));
        assertEquals("Repeat this track", text(R.id.indicator_repeat_box));
        play(0);
        // 61.1 s is past the 60 s end, so repeating one track keeps First Light playing.
        idle(61);
        assertTrue(player.isPlaying());
        assertEquals("the track is played again", "First Light", player.getCurrentItem().getTitle());
        // A second screen started now takes the very playlist object the player holds, modes
        // included.
        screen = start();
        assertSame(screen.playlist, player.getPlaylist());
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        assertEquals("Repeat this track", text(R.id.indicator_repeat_box));
    }

    @Test
    public void trackInfoOfALocalARemoteAndALiveTrackAndTheMessageWhenItCannotBeRead() {
        // Every asset gets the artist Ann through the "asset" key, and the remote tune gets the
        // genre Jazz.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TUNE, new HashMap<>()), METADATA_KEY_GENRE, "Jazz");
        assertEquals("First Light", info(0, R.id.title_text));
        assertEquals("Artist: Ann", info(0, R.id.artist_text));
        assertEquals("Genre: Jazz", info(2, R.id.genre_text));
        // The station's details come from the local server's status page; the bitrate is the last
        // line.
        assertTrue(info(4, R.id.stats_text).endsWith("Bitrate: 128 kbit/s"));
        // A sixth track whose asset does not exist, so its lookup ends with the toast.
        screen.playlist.getTracks().add(new AudioItem("missing.wav", "Missing", null, TrackType.ASSET));
        choose(5, "Track info");
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRemoteTrackIsCachedFromTheMenuPlayedFromTheCacheAndDeleted() {
        assertEquals(Arrays.asList("Track info", "Download to the cache"), titles(2));
        // An asset offers no cache action, only track info.
        assertEquals(Arrays.asList("Track info"), titles(0));
        choose(2, "Download to the cache");
        // Waits both for the cache's record and for the row's mark to show.
        host.runUntil(() -> screen.isCached(TUNE) && cachedMark(2) == View.VISIBLE);
        File file = new File(screen.cacheService.getLocalPath(TUNE));
        assertEquals(Arrays.asList("Track info", "Delete from the cache"), titles(2));
        play(2);
        assertFalse("plays from the cached file", player.isStreaming());
        choose(2, "Delete from the cache");
        // Deleting removes the file and, after a refresh, the row's mark.
        host.runUntil(() -> !file.exists() && cachedMark(2) == View.GONE);
        assertEquals(Arrays.asList("Track info", "Download to the cache"), titles(2));
    }

    @Test
    public void aPlayerErrorIsShownAndAnotherScreensPlaybackIsIgnored() throws Exception {
        // The tune's URL throws on setDataSource, so tapping it fails to play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TUNE), new IOException("unreachable"));
        screen.getListView().performItemClick(null, 2, 2);
        host.settle();
        assertEquals("Unable to play Morning Tune.", text(R.id.track_title));
        Playlist other = new Playlist("Other/other", "Other");
        other.getTracks().add(new AudioItem("http://localhost:8931/station", "Station", null, TrackType.STREAM));
        // Another playlist is started through the player's play action, as another screen would
        // do, and the player plays it.
        player.setPlaylist(other);
        RuntimeEnvironment.getApplication().startService(new Intent(player.getPlayAction(), null, RuntimeEnvironment.getApplication(), AudioService.class));
        host.runUntil(player::isPlaying);
        host.settle();
        // This screen keeps its error and its play button, because that playback is not of its
        // playlist.
        assertEquals("Unable to play Morning Tune.", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aboutOpens() {
        // Clicks the options menu's About item, which must show a dialog.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.about));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
