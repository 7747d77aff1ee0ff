/*
 * Drives the Audio50365 screen end to end under Robolectric. AndroidHost delivers started intents
 * to the real player and cache services and pumps the loopers, while a local HTTP server on port
 * 8931 serves the remote tracks and the live stream. Each test starts from openTheScreen, acts
 * through clicks, context menus and seek bar callbacks, and then waits with runUntil or settle for
 * the services' answers. Only after that wait does it assert on views, toasts and service state.
 * Helpers read views by id, so a test checks what the screen shows rather than its internals.
 */
package com.mivorio.dev331365.app406915;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Audio50365Test {
    /**
     * Morning Tune's URL on the local server; the cache and metadata lookups below are keyed by
     * it.
     */
    private static final String TUNE = "http://localhost:8931/files/morning-tune.wav";
    /**
     * JUnit makes a new instance per test, so each test gets its own host and its own service
     * instances.
     */
    private final AndroidHost host = new AndroidHost();
    private ActivityController<Audio50365> controller;
    private Audio50365 screen;

    @Before
    public void openTheScreen() throws Exception {
        AndroidHost.startStation();
        // Reports external storage as mounted to the code that checks it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 60000 ms duration, which the seek bar's maximum reflects
        // below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Made bindable before the screen is built, so its bindService calls already find the real
        // binders.
        host.bindable(AudioCacheService.class);
        host.bindable(AudioService.class);
        screen = open();
    }

    private Audio50365 open() {
        controller = Robolectric.buildActivity(Audio50365.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Audio50365 a = controller.setup().get();
        // Waits for all five tracks to be listed before any test acts on the list.
        host.runUntil(() -> a.getListAdapter().getCount() == 5);
        return a;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Builds a fresh row for the position instead of reading a laid-out child, so the mark
     * reflects the adapter's current cache state.
     */
    private boolean shownAsCached(int position) {
        return screen.getListAdapter().getView(position, null, screen.getListView()).findViewById(R.id.row_cached).getVisibility() == View.VISIBLE;
    }

    private void play(int position, String title) {
        shadowOf(screen.getListView()).performItemClick(position);
        // Playback counts as started only once pause shows and the title matches, e.g. "Chime" for
        // position 0.
        host.runUntil(() -> shown(R.id.pause) && text(R.id.track_title).equals(title));
    }

    // The titles of the track's context menu, after choosing the one given (if any).
    private String contextMenu(int position, String choose) {
        // Built by hand and filled by the screen's own onCreateContextMenu, as a long press on
        // that row would.
        Menu menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu((ContextMenuBuilder) menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
        // Titles are read before any choice, so a choice that changes the menu does not change the
        // returned text. Only the first two items are joined.
        String titles = menu.getItem(0).getTitle() + (menu.size() > 1 ? ", " + menu.getItem(1).getTitle() : "");
        for (int i = 0; i < menu.size(); i++) {
            // A null choice matches no item, so the call just lists the titles.
            if (menu.getItem(i).getTitle().equals(choose)) screen.onContextItemSelected(menu.getItem(i));
        }
        return titles;
    }

    private Dialog trackInfo(int position) {
        // Settles first so work from earlier steps, such as a closed dialog, is handled before the
        // menu is built.
        host.settle();
        contextMenu(position, "Track info");
        // The lookup finishes in the background, so the wait is on the screen's flag and not on
        // the dialog.
        host.runUntil(() -> screen.trackInfoShowing);
        return ShadowDialog.getLatestDialog();
    }

    private static String line(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Null means the line is hidden, e.g. the artist line of a track without that tag.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listsItsOwnTracksTheWebHostsAndTheStationsStream() {
        // Two assets, two files on the web server, then the station's live stream, in that order.
        String[] titles = {"Chime", "Bell", "Morning Tune", "Evening Tune", "Stand-in Station"};
        TrackType[] types = {TrackType.ASSET, TrackType.ASSET, TrackType.REMOTE, TrackType.REMOTE, TrackType.STREAM};
        for (int i = 0; i < 5; i++) {
            AudioItem item = (AudioItem) screen.getListAdapter().getItem(i);
            assertEquals(titles[i], item.getTitle());
            assertEquals(types[i], item.getTrackType());
        }
        assertEquals("http://localhost:8931/station", screen.playlist.getItem(4).getUri());
    }

    @Test
    public void aTappedTrackPlaysWithItsTimeAndTheSeekBarFollowsAndSeeks() {
        play(0, "Chime");
        assertTrue(!shown(R.id.play));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Advancing the main clock two seconds lets the progress timer tick and the player move
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(60000, bar.getMax());
        assertTrue(bar.getProgress() > 1000);
        // The time text is the bar's progress in m:ss, e.g. 2000 ms gives "0:02".
        assertEquals(TimeFormat.format(bar.getProgress()), text(R.id.time_current));

        // Calls the listener as a user drag to 30000 ms would, and that seeks the player.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.settle();
        // Compared in whole seconds, since the clock may move a little after the seek.
        assertEquals(30, screen.audioService.getPosition() / 1000);
        assertEquals(30, bar.getProgress() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void reopenedWhileATrackPlaysItShowsPauseTheTrackAndASeekBarThatFollowsAndSeeks() {
        play(2, "Morning Tune");
        // Back and destroy end the screen but not the service, whose one instance the host keeps
        // playing.
        screen.onBackPressed();
        controller.pause().stop().destroy();
        host.settle();
        screen = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Morning Tune", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        // A delta of 1000 ms allows for one timer tick between the player and the bar.
        assertEquals("the bar follows each second", screen.audioService.getPosition(), bar.getProgress(), 1000);
        assertTrue(bar.isEnabled());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.settle();
        assertEquals(30, screen.audioService.getPosition() / 1000);
        // One click from the default mode sets ONE_TRACK on the service's own playlist.
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, screen.audioService.getPlaylist().getRepeatMode());
    }

    @Test
    public void pausePlayNextPreviousAndStop() {
        play(0, "Chime");
        click(R.id.pause);
        assertEquals(PlayerState.Paused, screen.audioService.getPlayerState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertEquals(PlayerState.Playing, screen.audioService.getPlayerState());
        click(R.id.next);
        assertEquals("Bell", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Chime", text(R.id.track_title));
        click(R.id.stop);
        assertEquals(PlayerState.Stopped, screen.audioService.getPlayerState());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void aTrackThatCannotBePlayedSaysSo() {
        // Setting this URL as a data source throws, so playing Evening Tune fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8931/files/evening-tune.wav"), new IOException("gone"));
        shadowOf(screen.getListView()).performItemClick(3);
        host.runUntil(() -> text(R.id.track_title).equals("Unable to play Evening Tune."));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void repeatAndShuffleGoToThePlayingPlaylistAndAreSavedWithIt() {
        play(0, "Chime");
        // The first click sets repeat-one-track; the second, below, moves on to ALL_TRACKS.
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating the current song.", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        Playlist playing = screen.audioService.getPlaylist();
        assertEquals(RepeatMode.ALL_TRACKS, playing.getRepeatMode());
        assertEquals(PlaylistMode.SHUFFLE, playing.getPlaylistMode());

        click(R.id.stop);
        // The first screen is paused and stopped but not destroyed; the reopened screen's own
        // playlist must carry both modes.
        controller.pause().stop();
        host.settle();
        screen = open();
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
    }

    @Test
    public void trackInfoOfALocalARemoteAndALiveTrack() {
        Dialog info = trackInfo(0);
        assertEquals("Chime", line(info, R.id.title_text));
        // The asset has no tags, so its artist line is hidden.
        assertEquals(null, line(info, R.id.artist_text));

        HashMap<String, String> headers = new HashMap<>();
        // Registers two tags for the tune's data source; the assertions below read them back as
        // the Artist and Genre lines.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TUNE, headers), 2, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TUNE, headers), 6, "Folk");
        // Closed before the next lookup so that trackInfo's wait is for a new dialog, not this
        // one.
        info.cancel();
        info = trackInfo(2);
        assertEquals("Morning Tune", line(info, R.id.title_text));
        assertEquals("Artist: Ann", line(info, R.id.artist_text));
        assertEquals("Genre: Folk", line(info, R.id.genre_text));

        info.cancel();
        assertEquals("Stand-in Station", line(trackInfo(4), R.id.title_text));
    }

    @Test
    public void trackInfoOfATrackThatCannotBeOpenedIsUnavailable() {
        // A playlist whose only asset does not exist, so the lookup cannot open it.
        screen.playlist = new Playlist("Audio50365/none", "None");
        screen.playlist.items.add(new AudioItem("none.wav", "None", null, TrackType.ASSET));
        contextMenu(0, "Track info");
        host.settle();
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRemoteTrackIsSavedToTheCachePlayedFromItAndDeleted() {
        AudioCacheService cache = screen.cacheService;
        // A remote track offers downloading; the titles are read before the choice is made.
        assertEquals("Track info, Download to the cache", contextMenu(2, "Download to the cache"));
        // The download runs in the cache service, so the test waits until that service reports the
        // URL as downloaded.
        host.runUntil(() -> cache.isDownloaded(TUNE));
        File file = new File(cache.getLocalPath(TUNE));
        assertTrue(file.exists());
        assertEquals("Track info, Delete from the cache", contextMenu(2, null));
        // Only the downloaded row shows the cached mark; the other remote track does not.
        assertTrue(shownAsCached(2) && !shownAsCached(3));

        play(2, "Morning Tune");
        host.runUntil(() -> cache.getStatus(TUNE) == CacheState.PLAYING);
        // Not streaming means the player took the cached file rather than the URL.
        assertTrue(!screen.audioService.isStreaming());

        contextMenu(2, "Delete from the cache");
        // Deleting removes both the file on disk and the service's record of it.
        host.runUntil(() -> !file.exists() && !cache.isDownloaded(TUNE));
        assertEquals("Track info, Download to the cache", contextMenu(2, null));
        assertTrue(!shownAsCached(2));
    }

    @Test
    public void aboutOpens() {
        // Clicks the options menu's About item, which must show a dialog.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.about));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
