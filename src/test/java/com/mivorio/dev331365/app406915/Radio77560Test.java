/*
 * Drives the Radio77560 activity under Robolectric and checks its station list, player buttons,
 * menus, dialogs and toasts against a live stream registered as an hour of fake media. Setup
 * starts the station, binds the cache and audio services through the host and records each state
 * the audio service broadcasts. hear checks those states and clears them. open builds the activity
 * from a launcher intent, and openWithStations also waits until the list holds two stations. To
 * reopen, a test takes the controller through pause, stop and destroy and then opens a new
 * activity, so the later checks see what outlives an activity, such as the saved playlist, the
 * remembered modes and a playing service.
 */
package com.mivorio.dev331365.app406915;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio77560Test {
    private static final String P = "com.mivorio.dev331365.app406915.";
    private final AndroidHost host = new AndroidHost();
    private final List<String> states = new ArrayList<>();
    /**
     * Kept so a test can take the current activity through pause, stop and destroy before opening
     * a new one.
     */
    private ActivityController<Radio77560> controller;
    private Radio77560 radio;

    @Before
    public void bindTheServices() throws Exception {
        AndroidHost.startStation();
        // An hour long with no preparation delay, so the stream never reaches its end within these
        // tests.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8931/station"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        host.bindable(AudioCacheService.class);
        host.bindable(AudioService.class);
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }, filter);
    }

    private Radio77560 open() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(Radio77560.class, launch).setup();
        return radio = controller.get();
    }

    private Radio77560 openWithStations() {
        open();
        // The adapter is null until stations arrive, so it is checked before its count.
        host.runUntil(() -> radio.getListAdapter() != null && radio.getListAdapter().getCount() == 2);
        return radio;
    }

    private void click(int id) {
        radio.findViewById(id).performClick();
    }

    private void menu(int id) {
        // Calls the activity's options item handling with this id; the menu itself does not have
        // to be built first.
        shadowOf(radio).clickMenuItem(id);
    }

    private void context(int group, int position) {
        // The item id is the list position and the group picks the action: in these tests, 6 opens
        // track info and 4 shares.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(radio.onContextItemSelected(item));
    }

    // Runs until the service has broadcast the expected states since the last call.
    private void hear(String... expected) {
        host.runUntil(() -> states.size() >= expected.length);
        host.settle();
        assertEquals(Arrays.asList(expected), states);
        states.clear();
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return radio.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theStationsComeFromExpandingThenFromTheSavedPlaylistAndRefreshExpandsWithTheSpinner() {
        openWithStations();
        host.settle();
        // On the first open the stations come from expanding, and the manager's status ends at
        // SAVED once the result has been written.
        assertEquals(PlaylistStatus.SAVED, Radio77560_PlaylistManager.getStatus(radio));
        assertEquals("Stand-in Station", ((AudioItem) radio.getListAdapter().getItem(0)).getTitle());
        assertEquals("http://localhost:8931/station", ((AudioItem) radio.getListAdapter().getItem(0)).getUri());
        controller.pause().stop().destroy();

        openWithStations();
        // The second open finds the file written before and reports FRESH.
        assertEquals(PlaylistStatus.FRESH, Radio77560_PlaylistManager.getStatus(radio));
        // The options menu is built into a MenuBuilder the test keeps, so the refresh item's
        // action view, the spinner, can be checked: it is set when refresh starts and cleared when
        // the stations come back.
        MenuBuilder options = new MenuBuilder(radio);
        radio.onCreateOptionsMenu(options);
        menu(R.id.refresh);
        assertNotNull(options.findItem(R.id.refresh).getActionView());
        host.runUntil(() -> options.findItem(R.id.refresh).getActionView() == null);
        assertEquals(PlaylistStatus.SAVED, Radio77560_PlaylistManager.getStatus(radio));
        assertEquals(2, radio.getListAdapter().getCount());
    }

    @Test
    public void aTappedStationPlaysAndThePlayerButtonsPauseStopAndMoveThroughTheStations() {
        openWithStations();
        host.settle();
        shadowOf(radio.getListView()).performItemClick(0);
        hear("Preparing", "Playing");
        assertEquals("Stand-in Station", text(R.id.track_title));
        // While playing, pause is shown and play is not, the loading indicator is hidden and the
        // volume bar is visible.
        assertTrue(shown(R.id.pause) && !shown(R.id.play) && !shown(R.id.loading_indicator) && shown(R.id.volume_bar));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds of looper time show as 0:03, in minutes and seconds.
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        hear("Paused");
        assertTrue(shown(R.id.play) && !shown(R.id.pause) && !shown(R.id.loading_indicator));
        click(R.id.play);
        // Play then next: Playing for the resume, then Preparing and Playing for the second
        // station.
        click(R.id.next);
        hear("Playing", "Preparing", "Playing");
        assertEquals("Stand-in Station (direct stream)", text(R.id.track_title));
        click(R.id.prev);
        hear("Preparing", "Playing");
        assertEquals("Stand-in Station", text(R.id.track_title));

        click(R.id.stop);
        hear("Stopped");
        // After stop, the volume bar is hidden too.
        assertTrue(shown(R.id.play) && !shown(R.id.pause) && !shown(R.id.volume_bar));
        shadowOf(radio.getListView()).performItemClick(1);
        hear("Preparing", "Playing");
        // Stop from the options menu, after the stop button tried above.
        menu(R.id.stop);
        hear("Stopped");
        // Stations refreshed meanwhile keep the stopped one chosen: Play plays it again.
        MenuBuilder options = new MenuBuilder(radio);
        radio.onCreateOptionsMenu(options);
        menu(R.id.refresh);
        host.runUntil(() -> options.findItem(R.id.refresh).getActionView() == null);
        click(R.id.play);
        hear("Preparing", "Playing");
        assertEquals("Stand-in Station (direct stream)", text(R.id.track_title));
    }

    @Test
    public void reopenedWhileAStationPlaysItShowsPauseTheStationAndItsTimeAndItsModesReachThePlayer() {
        openWithStations();
        host.settle();
        shadowOf(radio.getListView()).performItemClick(1);
        hear("Preparing", "Playing");
        // Back and destroy end the activity while the service keeps playing station 1.
        radio.onBackPressed();
        controller.pause().stop().destroy();
        host.settle();
        openWithStations();
        host.settle();
        // The new activity takes the title and button state from the service that is still
        // playing.
        assertEquals("Stand-in Station (direct stream)", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Compared with the service's own position rather than a fixed text, because playback kept
        // running through the reopen.
        assertEquals(TimeFormat.format(radio.audioService.getPosition()), text(R.id.time_current));
        menu(R.id.repeat_mode_single);
        // A menu choice in the reopened activity reaches the service's playlist.
        assertEquals(RepeatMode.ONE_TRACK, radio.audioService.getPlaylist().getRepeatMode());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreRemembered() {
        openWithStations();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(PlaylistMode.SHUFFLE, radio.playlist.getPlaylistMode());
        assertEquals(RepeatMode.ONE_TRACK, radio.playlist.getRepeatMode());
        controller.pause().stop().destroy();

        openWithStations();
        // A new activity gets the same modes, so they are kept across instances.
        assertEquals(PlaylistMode.SHUFFLE, radio.playlist.getPlaylistMode());
        assertEquals(RepeatMode.ONE_TRACK, radio.playlist.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals(PlaylistMode.SEQUENTIAL, radio.playlist.getPlaylistMode());
        assertEquals(RepeatMode.ALL_TRACKS, radio.playlist.getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, radio.playlist.getRepeatMode());
        // The repeat box goes round the three modes.
        click(R.id.indicator_repeat_box);
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ALL_TRACKS, radio.playlist.getRepeatMode());
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.OFF, radio.playlist.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheStationsLiveDetailsOrSaysItCannotWhenTheStationIsDown() {
        openWithStations();
        context(6, 0);
        // Track info for position 0 arrives in the background, so the test waits until the dialog
        // with the details view is up.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith("Stand-in Station"));
        String details = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The details text is the failure message, so a mismatch shows what was received.
        assertTrue(details, details.startsWith("The station is on the air.") && details.endsWith("Maximum listeners: 32\nBitrate: 128 kbit/s"));

        // A station at port 1 is added straight to the activity's playlist at position 2; asking
        // for its info ends in a toast instead of a dialog.
        radio.playlist.items.add(new AudioItem("http://localhost:1/station", "Down", null, TrackType.STREAM));
        context(6, 2);
        host.runUntil(() -> "Unable to get track info.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareSendsWhatIsListenedToAndAboutOpens() {
        openWithStations();
        context(4, 1);
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing position 1 sends the second station's title and URI as text.
        assertEquals("Listening to Stand-in Station (direct stream) http://localhost:8931/station", share.getStringExtra(Intent.EXTRA_TEXT));
        // The about item reports itself handled and shows a dialog.
        assertTrue(shadowOf(radio).clickMenuItem(R.id.about));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withNoPlaylistPreviousAndNextSaySo() {
        // Prev and next are clicked right after open, before the host has run to load any
        // stations.
        open();
        click(R.id.prev);
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
        // Reset so the next check can only see the toast from next.
        ShadowToast.reset();
        click(R.id.next);
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
    }
}
